/*
 * Opens the file manager from the Tools menu on a cache built by makeCache. It checks that a model
 * file can be exported and replaced, that a folder holding no cache gives an error, and that the
 * model exporter writes files and logs its results. Dialogs are answered by clickAnswering, with a
 * File chosen in each file chooser. All windows are disposed after each test.
 */
import com.displee.cache.CacheLibrary
import java.io.File
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JTextArea
import javax.swing.JTextField
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import utils.FileManager
import utils.ModelExporter

class FileManagerTest {

    private val cache = makeCache(tempDir())

    @AfterEach
    fun close() = closeWindows()

    /**
     * single throws unless exactly one showing window of type T exists.
     */
    private inline fun <reified T> window(): T = java.awt.Window.getWindows().filterIsInstance<T>().single { (it as java.awt.Window).isShowing }

    // Opens the file manager from the Tools menu and selects index 7, archive 1, file 0.
    private fun openModelFile(): FileManager {
        clickAnswering(menuItem(start(cache.path).jMenuBar, "Tools", "File manager"))
        return window<FileManager>().also { manager ->
            val (indexes, archives, files) = manager.all().filterIsInstance<JList<*>>().toList()
            // The order matters: selecting the index fills the archive list, and selecting the
            // archive fills the files list that row 0 is chosen from.
            onEdt { indexes.setSelectedValue(7, false); archives.setSelectedValue(1, false); files.selectedIndex = 0 }
        }
    }

    @Test
    fun `exports a file and imports another over it`() {
        val manager = openModelFile()
        val files = manager.all().filterIsInstance<JList<*>>().last()
        // makeCache stored 3 bytes as file 0 of index 7, archive 1.
        assertEquals("0 (3 bytes)", files.model.getElementAt(0))
        val exported = File(tempDir(), "model.dat")
        // The File answers the save chooser that Export opens.
        clickAnswering(manager.find<JButton>("Export"), exported)
        assertArrayEquals(bytes(1, 2, 3), exported.readBytes())

        val replacement = File(tempDir(), "new.dat").apply { writeBytes(bytes(9, 8, 7, 6, 5)) }
        clickAnswering(manager.find<JButton>("Import"), replacement)
        // The row now shows the imported file's 5 bytes, so the list was rebuilt after the write.
        assertEquals("0 (5 bytes)", files.model.getElementAt(0))
        assertArrayEquals(replacement.readBytes(), CacheLibrary.create(cache.path).data(7, 1, 0))
    }

    @Test
    fun `a folder that is no cache can't be opened`() {
        val frame = start(cache.path)
        // The empty temp folder becomes the loaded location, so opening the file manager on it
        // must fail.
        clickAnswering(menuItem(frame.jMenuBar, "Load", "Load cache"), tempDir())
        val error = clickAnswering(menuItem(frame.jMenuBar, "Tools", "File manager"), null).single()
        // Only the prefix is checked, because the rest of the message comes from the exception.
        assertTrue(error.startsWith("Error opening File Manager: "), error)
    }

    @Test
    fun `the model exporter writes the models that the ids name`() {
        clickAnswering(openModelFile().find<JButton>("Model exporter"))
        val exporter = window<ModelExporter>()
        val idField = exporter.find<JTextField>()
        val out = tempDir()
        // The answer picks the output folder in the exporter's directory chooser.
        clickAnswering(exporter.find<JButton>("Select directory"), out)
        // Runs one export and waits for it to finish. It polls up to 50 times, 100 ms apart (5 s
        // in all), and onEdt {} lets queued log appends run between checks.
        fun export(ids: String): String {
            // The log is cleared first, so "complete" or "valid" left over from an earlier export
            // cannot end the wait early.
            onEdt { exporter.find<JButton>("Clear log").doClick(); idField.text = ids }
            clickAnswering(exporter.find<JButton>("Export"))
            // The export runs on a worker and logs through the event queue.
            repeat(50) { if (!exporter.find<JTextArea>().text.let { it.contains("complete") || it.contains("valid") }) { Thread.sleep(100); onEdt {} } }
            return exporter.find<JTextArea>().text
        }
        val log = export("1,2,999")
        // Ids 1 and 2 are archives of index 7 and 999 is not. Two of the three are written, each
        // to <id>.dat.
        assertTrue("Model 999 not found." in log && "Export complete: 2 / 3 model(s)" in log, log)
        assertArrayEquals(bytes(4, 5, 6, 7), File(out, "2.dat").readBytes())
        assertEquals(100, exporter.progressBar.value)
        File(out, "1.dat").delete()
        // A range written from high to low, 3-1, still requests ids 1 to 3. 1.dat is written again
        // after being deleted.
        assertTrue("Export complete: 2 / 3 model(s)" in export("3-1") && File(out, "1.dat").exists())
        // The non-number is dropped from the count, leaving 1 and 3, of which only 1 exists.
        assertTrue("Export complete: 1 / 2 model(s)" in export("1, x, 3"))
        listOf("", "abc", "-5", "1,5-7").forEach { assertTrue("Please enter valid model ID(s)." in export(it), it) }
    }
}
