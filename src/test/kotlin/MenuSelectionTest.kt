/*
 * Launches the whole program through start and drives the main frame's menus. It covers loading a
 * cache and remembering its location, the settings panel, backup and restore, rebuild, the help
 * window, editor tabs, and restoring a window's position. Main.settings is shared static state:
 * start writes the cache location before each launch, and several checks read it back to see what
 * a menu stored. Each test makes its own cache and disposes all windows afterwards. The backup
 * test works under data/backups in the working directory.
 */
import app.Main
import com.displee.cache.CacheLibrary
import java.awt.event.MouseEvent
import java.io.File
import java.util.zip.ZipFile
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.JWindow
import modules.DefinitionEditorPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The menus, without the struts between them.
fun JFrame.menus() = jMenuBar.components.filterIsInstance<JMenu>()

class MenuSelectionTest {

    private val cache = makeCache(tempDir())

    @AfterEach
    fun close() = closeWindows()

    @Test
    fun `starts with its menus, loads a cache and finds it on the next start`() {
        // No stored location, so the title carries an empty pair of parentheses.
        val frame = start("")
        assertEquals("Cache manager ()", frame.title)
        assertEquals(listOf("Load", "Edit", "Tools", "Support", "About"), frame.menus().map { it.text })
        // Menus 1 and 2 are Edit and Tools. Both stay disabled until a cache is loaded.
        assertFalse(frame.menus()[1].isEnabled || frame.menus()[2].isEnabled)

        clickAnswering(menuItem(frame.jMenuBar, "Load", "Load cache"), cache)
        assertTrue(frame.menus()[1].isEnabled && frame.menus()[2].isEnabled)
        // The stored location is the absolute path with a trailing slash added.
        assertEquals("${cache.absolutePath}/", Main.settings.cacheLocation)

        // A start with a stored location loads it at once. It announces this in a toast, a JWindow
        // holding a JLabel, which is why toasts are gathered from the showing JWindows.
        val next = start(Main.settings.cacheLocation)
        assertTrue(next.menus()[1].isEnabled)
        val toasts = java.awt.Window.getWindows().filterIsInstance<JWindow>().filter { it.isShowing }.map { it.find<JLabel>().text }
        assertTrue("Loaded cache from your last session: ${cache.absolutePath}/" in toasts, "$toasts")
    }

    @Test
    fun `last cache loads the stored location, or says there is none`() {
        val frame = start("")
        val lastCache = menuItem(frame.jMenuBar, "Load", "Last cache")
        assertEquals(listOf("No previous cache found!"), clickAnswering(lastCache, null))
        Main.settings.cacheLocation = File(cache, "gone").path
        // A stored path to a folder that does not exist gives the same message and leaves Edit
        // disabled.
        assertEquals(listOf("No previous cache found!"), clickAnswering(lastCache, null))
        assertFalse(frame.menus()[1].isEnabled)
        Main.settings.cacheLocation = cache.path
        // No dialog appears when the stored folder exists.
        assertEquals(emptyList<String>(), clickAnswering(lastCache))
        assertTrue(frame.menus()[1].isEnabled)
    }

    @Test
    fun `settings panel shows and keeps the location`() {
        val frame = start(cache.path)
        val settings = menuItem(frame.jMenuBar, "Load", "Settings")
        // The panel is already in the frame before the click and is only hidden. Settings toggles
        // it: the first click shows it, and the second click hides it.
        val panel = frame.find<app.ui.SettingsPanel>()
        clickAnswering(settings)
        assertTrue(panel.isShowing)
        val field = panel.find<JTextField>()
        assertEquals(cache.path, field.text)
        val other = tempDir()
        // Save copies the field's text into Main.settings.cacheLocation.
        onEdt { field.text = other.path; panel.find<JButton>("Save").doClick() }
        assertEquals(other.path, Main.settings.cacheLocation)
        clickAnswering(settings)
        assertFalse(panel.isShowing)
        // The saved folder holds no cache, so an editor on it fails: Last cache loaded it.
        clickAnswering(menuItem(frame.jMenuBar, "Load", "Last cache"))
        val failed = clickAnswering(menuItem(frame.jMenuBar, "Edit", "Definitions", "Npc"), null).single()
        assertTrue(failed.startsWith("Failed to open Npc Editor"), failed)
    }

    @Test
    fun `backs up the cache and restores the newest backup`() {
        // The folder is cleared first, so "No backups found." and the single() below see only this
        // test's zip.
        File("data/backups").deleteRecursively()
        val frame = start(cache.path)
        val restore = menuItem(frame.jMenuBar, "Tools", "Restore backup")
        assertEquals(listOf("No backups found."), clickAnswering(restore, null))
        val created = clickAnswering(menuItem(frame.jMenuBar, "Tools", "Backup cache"), null).single()
        val zip = File("data/backups").listFiles()!!.single()
        // The name must be cache_backup_, then 8 digits, an underscore, 6 digits and .zip. The
        // confirmation message names that same file.
        assertTrue(zip.name.matches(Regex("cache_backup_\\d{8}_\\d{6}\\.zip")) && created == "Backup created: ${zip.name}")
        assertTrue(ZipFile(zip).use { it.getEntry("main_file_cache.idx255") != null })
        val saved = File(cache, "main_file_cache.dat2").readBytes()
        // The data file is emptied so the restore can be seen putting the saved bytes back.
        File(cache, "main_file_cache.dat2").writeBytes(byteArrayOf())
        assertEquals(listOf("Restored backup: ${zip.name}."), clickAnswering(restore, null))
        assertArrayEquals(saved, File(cache, "main_file_cache.dat2").readBytes())
    }

    @Test
    fun `rebuilds the cache into a folder, or says why not`() {
        val out = tempDir()
        val frame = start(cache.path)
        val rebuild = menuItem(frame.jMenuBar, "Tools", "Rebuild cache")
        // The answers are OK on the first option pane, the out folder in the chooser, and OK on
        // the last pane. Only option-pane texts are collected, so last() is the final report.
        assertEquals("Cache rebuild complete!", clickAnswering(rebuild, null, out, null).last())
        // The rebuilt copy in out still holds npc 1's bytes as makeCache wrote them.
        assertArrayEquals(bytes(2, "Guard", 12, 1, 95, 0, 21, 0), CacheLibrary.create(out.path).data(18, 0, 1))

        clickAnswering(menuItem(frame.jMenuBar, "Load", "Load cache"), tempDir())
        val messages = clickAnswering(rebuild, null, tempDir(), null)
        // With an empty folder loaded, the rebuild must end in an error and must never report
        // completion.
        assertTrue(messages.last().startsWith("Error rebuilding: ") && "Cache rebuild complete!" !in messages, "$messages")
    }

    @Test
    fun `support opens the help window`() {
        val frame = start(cache.path)
        val support = frame.menus()[3]
        // The click goes to the Support menu itself rather than to a menu item. The event has no
        // modifiers, position (1, 1) and a click count of 1.
        onEdt { support.dispatchEvent(MouseEvent(support, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) }
        val help = java.awt.Window.getWindows().filterIsInstance<JFrame>().single { it.title == "Help / support" && it.isShowing }
        assertEquals(listOf("GitHub", "GitLab"), help.all().filterIsInstance<JButton>().map { it.text }.toList())
    }

    @Test
    fun `editor tabs select, move, close, and a failed editor leaves none`() {
        val frame = start(cache.path)
        val tabs = frame.find<JTabbedPane>()
        listOf("Npc", "Item").forEach { clickAnswering(menuItem(frame.jMenuBar, "Edit", "Definitions", it)) }
        assertEquals(2, tabs.tabCount)
        onEdt { tabs.selectedIndex = 1 }
        // Opening Npc again while Item is selected brings back the existing Npc tab at index 0.
        clickAnswering(menuItem(frame.jMenuBar, "Edit", "Definitions", "Npc"))
        assertEquals(0, tabs.selectedIndex)
        assertTrue(tabs.selectedComponent.find<DefinitionEditorPanel>().isShowing)

        // Dragging the first tab right onto the second puts it after the second.
        onEdt {
            val from = tabs.getBoundsAt(0)
            val to = tabs.getBoundsAt(1)
            listOf(MouseEvent.MOUSE_PRESSED to from, MouseEvent.MOUSE_DRAGGED to to, MouseEvent.MOUSE_RELEASED to to).forEach { (id, at) ->
                tabs.dispatchEvent(MouseEvent(tabs, id, 0, MouseEvent.BUTTON1_DOWN_MASK, at.centerX.toInt(), at.centerY.toInt(), 1, false, MouseEvent.BUTTON1))
            }
        }
        assertEquals(listOf("Item", "Npc"), (0 until tabs.tabCount).map { tabs.getTitleAt(it) })

        // After the move, tab 1 is Npc. Its tab component holds the close button.
        clickAnswering(tabs.getTabComponentAt(1).find<JButton>())
        assertEquals(listOf("Item"), (0 until tabs.tabCount).map { tabs.getTitleAt(it) })

        clickAnswering(menuItem(frame.jMenuBar, "Load", "Load cache"), tempDir())
        val failed = clickAnswering(menuItem(frame.jMenuBar, "Edit", "Configurations", "Enum"), null).single()
        assertTrue(failed.startsWith("Failed to open Enum Editor: "), failed)
        // The failed Enum editor adds no tab, so only Item remains.
        assertEquals(1, tabs.tabCount)
    }

    @Test
    fun `a registered window reopens where it was`() {
        // A local class, so no other test's windows share its type.
        class Tool : JFrame()
        onEdt { Tool().apply { app.settings.WindowManager.register(this); setBounds(40, 50, 300, 200) } }
        // Lets events queued by setBounds run before the second window registers.
        onEdt {}
        val again = Tool()
        onEdt { app.settings.WindowManager.register(again) }
        // The new Tool takes the bounds set on the first one after it registered.
        assertEquals(java.awt.Rectangle(40, 50, 300, 200), again.bounds)
    }
}
