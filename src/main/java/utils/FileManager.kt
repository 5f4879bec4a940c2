/*
 * Lists a cache's index ids and, as the user picks down the three lists, the archive ids of the
 * chosen index and the file ids of the chosen archive. fileIds is filled together with the Files
 * list, and Export and Import use it to turn the selected row into a file id. Reads and listings
 * use the library from the delegate, while Import writes through the delegate itself and then
 * rebuilds the Files list. The library is closed once the window has been disposed.
 */
package utils

import app.settings.WindowManager
import com.displee.cache.CacheLibrary
import core.cache.CacheDelegate
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.border.TitledBorder

/**
 * Browses the cache's indexes, archives and files, and exports or replaces one file's bytes.
 * Throws from the constructor when cachePath holds no cache.
 */
class FileManager(private val cachePath: String) : JFrame("File manager") {

    /**
     * Opened once on cachePath. Import writes through it, and the library below serves every read.
     */
    private val delegate = CacheDelegate(cachePath)
    val cache: CacheLibrary = delegate.library

    /**
     * Filled once when the window is built. Indexes added to the cache later do not show up here.
     */
    private val indexes = DefaultListModel<Int>().apply { cache.indices().forEach { addElement(it.id) } }
    private val archives = DefaultListModel<Int>()
    private val files = DefaultListModel<String>()
    private val indexList = JList(indexes)
    private val archiveList = JList(archives)
    private val fileList = JList(files)
    /**
     * Row i of the Files list shows fileIds[i]. It is replaced whenever the Files list is rebuilt,
     * so both stay in step.
     */
    private var fileIds = intArrayOf()

    init {
        // Closing disposes only this window, not the whole application, and releases its cache.
        defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = cache.close()
        })
        setSize(640, 420)
        setLocationRelativeTo(null)
        // Registering comes after the default size and centring, so any bounds WindowManager
        // restores for this window are not overwritten by those defaults.
        WindowManager.register(this)

        layout = BorderLayout()
        // Three equal columns with a 6-pixel gap. Each holds a list that allows one selection at a
        // time.
        add(JPanel(GridLayout(1, 3, 6, 0)).apply {
            listOf("Indexes" to indexList, "Archives" to archiveList, "Files" to fileList).forEach { (title, list) ->
                list.selectionMode = ListSelectionModel.SINGLE_SELECTION
                add(JScrollPane(list).apply { border = TitledBorder(title) })
            }
        }, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("Export").apply { addActionListener { exportFile() } })
            add(JButton("Import").apply { addActionListener { importFile() } })
            // The exporter is given the path, not this window's open library.
            add(JButton("Model exporter").apply { addActionListener { ModelExporter(cachePath) } })
        }, BorderLayout.SOUTH)

        // Runs on every selection event, so the archive list is always cleared first. When no
        // index is selected, the list stays empty.
        indexList.addListSelectionListener {
            archives.clear()
            indexList.selectedValue?.let { index -> cache.index(index).archiveIds().forEach { archives.addElement(it) } }
        }
        archiveList.addListSelectionListener { showFiles() }
    }

    private fun showFiles() {
        val archive = archiveList.selectedValue?.let { cache.index(indexList.selectedValue).archive(it) }
        // With no archive selected this becomes empty, which empties the Files list as well.
        fileIds = archive?.fileIds() ?: intArrayOf()
        files.clear()
        // archive cannot be null here, because fileIds is empty when it is. A file with no data is
        // shown as 0 bytes; for example, a 3-byte file 0 reads "0 (3 bytes)".
        fileIds.forEach { files.addElement("$it (${archive!!.file(it)?.data?.size ?: 0} bytes)") }
    }

    /**
     * When no row is selected, selectedIndex is -1 and getOrNull gives null. Otherwise the bytes
     * are read by index, archive and file id.
     */
    private fun selectedData(): ByteArray? =
        fileIds.getOrNull(fileList.selectedIndex)?.let { cache.data(indexList.selectedValue, archiveList.selectedValue, it) }

    private fun chooseFile(save: Boolean) = JFileChooser().run {
        // this@FileManager makes the window the dialog's parent, because inside run `this` is the
        // chooser. Cancel or closing the dialog gives null.
        if ((if (save) showSaveDialog(this@FileManager) else showOpenDialog(this@FileManager)) == JFileChooser.APPROVE_OPTION) selectedFile else null
    }

    private fun exportFile() {
        val data = selectedData() ?: return
        // writeBytes replaces any existing file. A cancelled chooser writes nothing.
        chooseFile(true)?.writeBytes(data)
    }

    private fun importFile() {
        // The file id is resolved before the dialog opens, so the import targets the row that was
        // selected when it was clicked.
        val fileId = fileIds.getOrNull(fileList.selectedIndex) ?: return
        val source = chooseFile(false) ?: return
        // The chosen file's whole contents replace the cache file's bytes.
        delegate.put(indexList.selectedValue, archiveList.selectedValue, fileId, source.readBytes())
        // showFiles clears the model, which drops the selection. The row is saved here and
        // restored afterwards, so the next Export or Import acts on the same file, now listed with
        // its new size.
        val selected = fileList.selectedIndex
        showFiles()
        fileList.selectedIndex = selected
    }
}
