import com.displee.cache.CacheLibrary
import com.displee.compress.CompressionType
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.MenuElement
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertFalse
import kotlin.concurrent.thread

// Bytes written by hand: an Int is one byte, a String its bytes and the 0 that ends it.
fun bytes(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
    parts.forEach { if (it is String) write(it.toByteArray() + 0) else write(it as Int) }
}.toByteArray()

val SPRITE_FRAMES = bytes(0, 1, 2, 1, 1, 0, 2, 2, 255, 0, 0, 0, 0, 255, 0, 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 1, 0, 2, 0, 2)
val SPRITE_ALPHA = bytes(2, 1, 1, 255, 128, 0, 255, 0, 0, 1, 0, 2, 1, 0, 0, 0, 0, 0, 1, 0, 2, 0, 1)

// A small cache holding a few definitions of each type, models and sprites.
fun makeCache(dir: File): File {
    dir.mkdirs()
    listOf("main_file_cache.dat2", "main_file_cache.idx255").forEach { File(dir, it).createNewFile() }
    CacheLibrary.create(dir.path).apply {
        repeat(20) { createIndex(CompressionType.NONE) }
        put(2, 26, 4, bytes(249, 1, 0, 0, 0, 10, 0, 0, 0, 99, 0))
        put(7, 1, 0, bytes(1, 2, 3))
        put(7, 2, 0, bytes(4, 5, 6, 7))
        put(8, 0, 0, SPRITE_FRAMES)
        put(8, 1, 0, SPRITE_ALPHA)
        put(16, 0, 5, bytes(2, "Door", 14, 1, 0))
        put(17, 0, 7, bytes(1, 'i'.code, 2, 's'.code, 5, 0, 1, 0, 0, 0, 1, "one", 0))
        put(18, 0, 1, bytes(2, "Guard", 12, 1, 95, 0, 21, 0))
        put(18, 0, 2, bytes(2, "Man", 0))
        put(18, 0, 3, bytes(200, 0))
        put(19, 0, 3, bytes(2, "Coins", 11, 12, 0, 0, 0, 1, 0))
        update()
    }
    return dir
}

fun tempDir(): File = kotlin.io.path.createTempDirectory("cache-test").toFile()

fun Component.all(): Sequence<Component> = sequence {
    yield(this@all)
    if (this@all is Container) components.forEach { yieldAll(it.all()) }
}

inline fun <reified T> Component.find(text: String? = null): T =
    all().filterIsInstance<T>().first { text == null || (it as? AbstractButton)?.text == text }

fun menuItem(root: MenuElement, vararg path: String): JMenuItem = path.fold(root) { element, name ->
    element.subElements.flatMap { if (it is JMenuItem) listOf(it) else it.subElements.toList() }
        .first { (it as JMenuItem).text == name }
} as JMenuItem

/**
 * Clicks [button] on the Swing thread and answers the dialogs it opens, in turn: a File is chosen
 * in a file chooser, null presses OK or Yes in an option pane. A dialog beyond the answers that
 * opens before the click returns is dismissed too. Returns the option panes' texts.
 */
fun clickAnswering(button: AbstractButton, vararg answers: File?): List<String> {
    val messages = mutableListOf<String>()
    val clicked = AtomicBoolean(false)
    val answerer = thread(isDaemon = true) {
        val handled = mutableSetOf<Window>()
        var next = 0
        while (next < answers.size || !clicked.get()) {
            Thread.sleep(50)
            val dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { d ->
                d.isShowing && d !in handled && d.all().any { it is JOptionPane || it is JFileChooser }
            } ?: continue
            handled += dialog
            val answer = answers.getOrNull(next++)
            SwingUtilities.invokeAndWait {
                dialog.all().filterIsInstance<JFileChooser>().firstOrNull()?.run { selectedFile = answer; approveSelection() }
                dialog.all().filterIsInstance<JOptionPane>().firstOrNull()?.run { messages += message.toString(); value = 0 }
            }
        }
    }
    SwingUtilities.invokeAndWait { button.doClick() }
    clicked.set(true)
    answerer.join(20000)
    assertFalse(answerer.isAlive, "dialogs left unanswered; seen: $messages")
    return messages
}

fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

// Starts the program as its start command does, with this stored cache location.
fun start(location: String): app.MenuSelection {
    app.Main.settings.cacheLocation = location
    app.Main.main(arrayOf())
    // Once for the frame, once for the load that its init defers.
    repeat(2) { onEdt {} }
    return app.MenuSelection.instance!!
}

fun closeWindows() = onEdt { Window.getWindows().forEach { it.dispose() } }
