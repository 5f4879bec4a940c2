/*
 * Lists the sprites of index 8 and shows the selected one's frames as images. Export writes them
 * as PNG files to a chosen folder. Replace encodes a chosen PNG as a single frame and writes it to
 * the cache, then reloads the selection from the cache.
 */
package modules

import app.EditorModule
import app.MenuSelection
import app.ui.ToastNotification
import core.cache.Cache
import core.cache.CacheDelegate
import core.utils.CacheUtils
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File
import javax.imageio.ImageIO
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel

class SpriteEditorModule : EditorModule {
    override val name = "Sprite"
    override fun createPanel(cache: CacheDelegate): JPanel = SpriteEditorPanel(cache)
}

// Sprites are index 8, one archive a sprite, in file 0.
class SpriteEditorPanel(private val cache: Cache) : JPanel(BorderLayout()) {

    /**
     * With bits 0, each archive's file 0 is listed as the archive's own number, and that is the id
     * passed to data and put.
     */
    private val ids = DefaultListModel<Int>().apply { addAll(CacheUtils.ids(8, 0)) }
    private val idList = JList(ids).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION }
    private val frames = JPanel(FlowLayout(FlowLayout.LEFT, 10, 10))

    init {
        idList.addListSelectionListener { if (!it.valueIsAdjusting) showSelected() }
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(idList).apply { preferredSize = Dimension(120, 0) }, JScrollPane(frames)), BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("Export PNG").apply { addActionListener { exportPng() } })
            add(JButton("Replace from PNG").apply { addActionListener { replaceFromPng() } })
        }, BorderLayout.SOUTH)
    }

    /**
     * Throws when the file is absent or cannot be decoded; both callers catch the exception.
     */
    private fun decodeSelected() = idList.selectedValue?.let { SpriteCodec.decode(cache.data(8, it, 0)!!) }

    private fun showSelected() {
        // Clears the previous frames; a read failure shows its message in their place.
        frames.removeAll()
        try {
            decodeSelected()?.forEach { frames.add(JLabel(ImageIcon(it))) }
        } catch (e: Exception) {
            frames.add(JLabel("Sprite ${idList.selectedValue}: $e"))
        }
        frames.revalidate()
        frames.repaint()
    }

    /**
     * Inside run, this is the chooser, so the panel is named explicitly as the dialog's parent.
     */
    private fun choose(directories: Boolean): File? = JFileChooser().run {
        fileSelectionMode = if (directories) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_ONLY
        if (showOpenDialog(this@SpriteEditorPanel) == JFileChooser.APPROVE_OPTION) selectedFile else null
    }

    private fun exportPng() {
        val id = idList.selectedValue ?: return
        // A sprite that cannot be read ends the export before any folder is chosen.
        val images = try { decodeSelected()!! } catch (e: Exception) { return }
        val dir = choose(true) ?: return
        // Frame files are named id_frame, so sprite 12 gives 12_0.png, 12_1.png and so on.
        images.forEachIndexed { frame, image -> ImageIO.write(image, "png", File(dir, "${id}_$frame.png")) }
        MenuSelection.instance?.let { ToastNotification.show(ToastNotification.INFO, "Exported ${images.size} frame(s) of sprite $id", it) }
    }

    private fun replaceFromPng() {
        val id = idList.selectedValue ?: return
        // Returns without a message when nothing is chosen or ImageIO cannot read the file.
        val image = choose(false)?.let { ImageIO.read(it) } ?: return
        val data = try {
            SpriteCodec.encode(image)
        } catch (e: IllegalArgumentException) {
            // Only the palette limit reaches this point, and nothing has been written yet.
            JOptionPane.showMessageDialog(this, e.message, "Not replaced", JOptionPane.ERROR_MESSAGE)
            return
        }
        // The whole file is replaced by one frame, so a sprite that had several frames keeps only
        // this one.
        cache.put(8, id, 0, data)
        showSelected()
        MenuSelection.instance?.let { ToastNotification.show(ToastNotification.INFO, "Replaced sprite $id", it) }
    }
}
