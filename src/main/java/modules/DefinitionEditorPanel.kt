/*
 * Lists a module's ids, with names where the type has them, and shows the selected definition in a
 * two-column table. Selecting an id decodes its bytes with the module's codec into table rows.
 * Save parses each non-empty cell back and writes the encoded definition to the cache. The rows
 * list must stay index-aligned with the table, since save maps table row i to the opcode at
 * rows[i].
 */
package modules

import app.MenuSelection
import app.ui.ToastNotification
import core.cache.Cache
import core.utils.CacheUtils
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.ListSelectionModel
import javax.swing.table.DefaultTableModel

/**
 * The editor that every definition type shares: the ids on the left (with their names where the
 * type has them), the chosen definition's fields on the right, each as one line of text.
 */
class DefinitionEditorPanel(private val module: DefinitionModule, private val cache: Cache) : JPanel(BorderLayout()) {

    private val codec = module.codec
    /**
     * Null when the type has no name field; the list then shows bare ids.
     */
    private val nameOpcode = codec.opcodes.find { it.field == "name" }
    private val labels = DefaultListModel<String>()
    private val ids = CacheUtils.ids(module.index, module.bits, module.fixedArchive)
    private val idList = JList(labels).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION }
    private val rows = mutableListOf<Opcode>()
    private val tableModel = object : DefaultTableModel(arrayOf("Field", "Value"), 0) {
        override fun isCellEditable(row: Int, column: Int) = column == 1
    }
    private val table = JTable(tableModel)
    private val fieldsView = JScrollPane(table)
    private val saveButton = JButton("Save")

    init {
        ids.forEach { labels.addElement(label(it)) }
        idList.addListSelectionListener { if (!it.valueIsAdjusting) showSelected() }
        saveButton.addActionListener { save() }
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(idList).apply { preferredSize = Dimension(220, 0) }, fieldsView), BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(saveButton) }, BorderLayout.SOUTH)
    }

    /**
     * A missing file decodes as a lone opcode 0, which is an empty definition.
     */
    private fun read(id: Int) = codec.decode(cache.data(module.index, module.archive(id), module.file(id)) ?: ByteArray(1))

    private fun label(id: Int): String {
        if (nameOpcode == null) return "$id"
        // Every id is decoded once at construction to get its name; a definition that fails to
        // decode is labelled "(error)" instead of stopping the list.
        return "$id - " + try {
            read(id)[nameOpcode.number]?.get(0) ?: ""
        } catch (e: Exception) {
            "(error)"
        }
    }

    private fun showSelected() {
        val id = ids.getOrNull(idList.selectedIndex) ?: return
        // Drops any edit in progress so its text is not written into the rows built next.
        table.cellEditor?.cancelCellEditing()
        rows.clear()
        tableModel.rowCount = 0
        val fields = try {
            read(id)
        } catch (e: Exception) {
            // The error stands in place of the fields, and Save stays off for this definition.
            fieldsView.setViewportView(JTextArea("${module.name} $id: ${e.message}").apply { isEditable = false })
            saveButton.isEnabled = false
            return
        }
        // The fields it holds come first in their order, so saving unchanged gives the same bytes;
        // then the rest of the table, empty, so a field can be added.
        val opcodes = fields.keys.map { codec.opcode(it)!! } + codec.opcodes.filter { it.number !in fields }
        opcodes.forEach { opcode ->
            rows += opcode
            // An absent field gets an empty cell, which save treats as not set.
            tableModel.addRow(arrayOf(opcode.field, fields[opcode.number]?.let { codec.format(opcode, it) } ?: ""))
        }
        fieldsView.setViewportView(table)
        saveButton.isEnabled = true
    }

    private fun save() {
        val id = ids.getOrNull(idList.selectedIndex) ?: return
        // Commits the cell being edited so its text is read below.
        table.cellEditor?.stopCellEditing()
        // Insertion follows the rows, so encode writes the fields in table order.
        val fields = LinkedHashMap<Int, List<Any>>()
        try {
            rows.forEachIndexed { row, opcode ->
                val text = tableModel.getValueAt(row, 1) as String
                // Clearing a cell removes that field from the definition; a parse error anywhere
                // aborts the save before anything is written.
                if (text.isNotEmpty()) fields[opcode.number] = codec.parse(opcode, text)
            }
        } catch (e: IllegalArgumentException) {
            JOptionPane.showMessageDialog(this, "Invalid value for ${e.message}", "Not saved", JOptionPane.ERROR_MESSAGE)
            return
        }
        cache.put(module.index, module.archive(id), module.file(id), codec.encode(fields))
        // Relabels the entry in case the name changed.
        labels.set(idList.selectedIndex, label(id))
        MenuSelection.instance?.let { ToastNotification.show(ToastNotification.INFO, "Saved ${module.name} $id", it) }
    }
}
