/*
 * Builds the main window of the cache manager: a frame whose tabbed pane holds editor panels,
 * beside a hidden settings panel on a split pane, with a menu bar driving the actions. The cache
 * location flows from the saved settings or a directory chooser into cachePath, which the editor
 * and tool actions check before they run. The Edit and Tools menus stay disabled until a load
 * succeeds, and then updateMenus enables them. Editors are looked up by name among registered
 * modules, built once per type while their tab is open, and shown in closable, drag-reorderable
 * tabs. The tools zip the cache folder into a timestamped backup, restore the newest backup, open
 * a file manager, or rebuild the cache on a background worker behind a modal progress dialog.
 */
package app

import app.settings.WindowManager
import app.ui.FadePanel
import app.ui.SettingsPanel
import app.ui.ToastNotification
import com.displee.cache.CacheLibrary
import core.cache.CacheDelegate
import core.cache.configureCacheDelegate
import core.cache.getCache
import core.utils.CacheUtils
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Font
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Insets
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.io.FileInputStream
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.UIManager
import javax.swing.border.AbstractBorder
import kotlin.math.abs
import modules.EnumEditorModule
import modules.ItemEditorModule
import modules.NpcEditorModule
import modules.ObjectEditorModule
import modules.SpriteEditorModule
import modules.StructEditorModule
import utils.FileManager

/**
 * The title shows the settings' cache location as read at construction; later loads do not change
 * it.
 */
class MenuSelection : JFrame("Cache manager (${Main.settings.cacheLocation})") {

    /**
     * Starts hidden; the Settings menu item shows or hides it and moves the split divider to
     * match.
     */
    private val settingsPanel = SettingsPanel(Main.settings)
    /**
     * Path of the loaded cache folder; an empty value means no cache was chosen. The editor and
     * tool actions check it before doing any work.
     */
    private var cachePath: String = Main.cacheLocation
    private val tabbedPane = JTabbedPane()
    private lateinit var splitPane: JSplitPane
    /**
     * Maps an editor type name to the panel built for its open tab; closing the tab removes the
     * entry, so the next open builds a fresh panel.
     */
    private val editorTabs = mutableMapOf<String, JPanel>()
    /**
     * Filled by registerEditors and keyed by each module's name; openEditorTab looks up the menu
     * label here.
     */
    private val registeredEditors = mutableMapOf<String, EditorModule>()

    /**
     * Loaded once from the classpath; it stays null when the resource is missing or cannot be
     * read.
     */
    private val backgroundImage: BufferedImage? = try {
        javaClass.getResourceAsStream("/assets/background/background.png")?.let { ImageIO.read(it) }
    } catch (e: Exception) {
        null
    }

    private lateinit var editorsMenu: JMenu
    private lateinit var utilityMenu: JMenu

    /**
     * One bar shared by every rebuild run; rebuildCache resets it to 0 before each run and done()
     * sets it to 100.
     */
    private val progressBar = JProgressBar(0, 100).apply {
        isStringPainted = true
        font = font.deriveFont(13f)
        foreground = Color(0, 200, 0)
        preferredSize = Dimension(300, 25)
    }

    companion object {
        /**
         * Holds the most recently constructed window so other code can reach it.
         */
        var instance: MenuSelection? = null
    }

    init {
        instance = this
        defaultCloseOperation = EXIT_ON_CLOSE
        layout = BorderLayout()

        // The content pane and the split pane both draw the background image stretched to their
        // own size, beneath their children.
        contentPane = object : JPanel(BorderLayout()) {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                g.drawImage(backgroundImage!!, 0, 0, width, height, this)
            }
        }.apply {
            splitPane = object : JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbedPane, settingsPanel) {
                override fun paintComponent(g: Graphics) {
                    super.paintComponent(g)
                    backgroundImage?.let {
                        g.drawImage(it, 0, 0, width, height, this)
                    }
                }
            }.apply {
                // A resize weight of 1.0 gives all extra width to the tab side, so the settings
                // panel keeps the width the divider leaves it.
                resizeWeight = 1.0
                isOpaque = false
            }
            tabbedPane.isOpaque = false
            settingsPanel.isVisible = false
            // A zero divider size and a disabled split pane stop the user from dragging the
            // divider, so only the Settings menu item moves it.
            splitPane.dividerSize = 0
            splitPane.isEnabled = false
            add(splitPane, BorderLayout.CENTER)
        }

        jMenuBar = createMenuBar()
        preferredSize = Dimension(1024, 768)
        pack()
        setLocationRelativeTo(null)
        isVisible = true

        WindowManager.register(this)

        // Queued on the event thread so it runs after the frame is shown. If the saved cache
        // location exists, the menus are enabled, the settings fields refresh and a toast names
        // the path. Tab reordering is enabled either way.
        SwingUtilities.invokeLater {
            if (loadLastCache()) {
                updateMenus()
                settingsPanel.refreshFields()
                ToastNotification.show(ToastNotification.INFO, "Loaded cache from your last session: $cachePath", this)
            }
            enableTabReordering(tabbedPane)
        }
        // Modules must be registered before openEditorTab can find any of them.
        registerEditors()
    }

    private fun registerEditors() {
        // Keys come from each module's name property, so they must equal the menu labels for those
        // items to open anything. A later module with the same name replaces an earlier one.
        listOf(NpcEditorModule(), ItemEditorModule(), ObjectEditorModule(), SpriteEditorModule(), EnumEditorModule(), StructEditorModule()).forEach {
            registeredEditors[it.name] = it
        }
    }

    /**
     * Adds the panel, then swaps its plain tab header for a label and a close button. The tab's
     * index is found by looking up the panel right after it is added.
     */
    private fun addClosableTab(title: String, panel: JPanel) {
        tabbedPane.addTab(title, panel)
        val index = tabbedPane.indexOfComponent(panel)

        val tabPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JLabel(title), BorderLayout.WEST)
            add(closeButton(title), BorderLayout.EAST)
        }

        tabbedPane.setTabComponentAt(index, tabPanel)
    }

    /**
     * The close button finds its tab by title at click time, not by a stored index, so it still
     * closes the right tab after tabs have been reordered.
     */
    private fun closeButton(title: String): JButton {
        return JButton("\u2716\ufe0e").apply {
            margin = Insets(0, 5, 0, 1)
            isFocusable = false
            isBorderPainted = false
            isContentAreaFilled = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            addActionListener {
                val tabIndex = tabbedPane.indexOfTab(title)
                if (tabIndex != -1) {
                    tabbedPane.remove(tabIndex)
                    // Dropping the entry lets openEditorTab build a new panel the next time this
                    // type is chosen.
                    editorTabs.remove(title)
                }
            }

            addMouseListener(object : MouseAdapter() {
                override fun mouseEntered(e: MouseEvent?) {
                    foreground = Color.RED
                }

                override fun mouseExited(e: MouseEvent?) {
                    // Restores the look-and-feel label colour when the pointer leaves the button.
                    foreground = UIManager.getColor("Label.foreground")
                }
            })
        }
    }

    /**
     * Builds five menus: Load, Edit, Tools, Support and About. Struts space them apart, and glue
     * pushes About to the right edge. adjustMenuBarSize then restyles every entry.
     */
    private fun createMenuBar(): JMenuBar = JMenuBar().apply {
        val menuFont = Font("JetBrains Mono", Font.PLAIN, 12)

        val loadMenu = JMenu("Load").apply {
            font = menuFont
            mnemonic = KeyEvent.VK_L
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            val loadCacheItem = JMenuItem("Load cache").apply {
                font = menuFont
                addActionListener {
                    // Menus are enabled and settings fields refreshed only when the chooser
                    // returned a folder; cancelling leaves the current state as it was.
                    if (loadCache()) {
                        updateMenus()
                        settingsPanel.refreshFields()
                    }
                }
            }

            val lastCacheItem = JMenuItem("Last cache").apply {
                font = menuFont
                addActionListener {
                    // Succeeds only when Main.cacheLocation is non-empty and exists on disk;
                    // otherwise an error dialog is shown.
                    if (loadLastCache()) {
                        updateMenus()
                        settingsPanel.refreshFields()
                    } else {
                        JOptionPane.showMessageDialog(null, "No previous cache found!", "Error", JOptionPane.ERROR_MESSAGE)
                    }
                }
            }

            val settingsMenuItem = JMenuItem("Settings").apply {
                font = menuFont
                addActionListener {
                    settingsPanel.refreshFields()
                    // When the panel is shown, the divider sits 500 pixels from the right edge; on
                    // a 1024-pixel-wide split pane it lands at 524. Hiding the panel moves the
                    // divider to the full width, so the tabs fill the pane.
                    val settingsPanelWidth = 500
                    if (!settingsPanel.isVisible) {
                        settingsPanel.isVisible = true
                        splitPane.dividerLocation = splitPane.width - settingsPanelWidth
                    } else {
                        settingsPanel.isVisible = false
                        splitPane.dividerLocation = splitPane.width
                    }
                    splitPane.revalidate()
                    splitPane.repaint()
                }
            }

            val exitItem = JMenuItem("Exit").apply {
                font = menuFont
                addActionListener { System.exit(0) }
            }

            add(loadCacheItem)
            add(lastCacheItem)
            add(settingsMenuItem)
            add(exitItem)
        }

        editorsMenu = JMenu("Edit").apply {
            font = menuFont
            mnemonic = KeyEvent.VK_E
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // Disabled until a cache is loaded; updateMenus enables it.
            isEnabled = false

            val definitionsMenu = JMenu("Definitions").apply {
                font = menuFont
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                // Each label is passed to openEditorTab both as the editor type and as the tab
                // title.
                listOf("Npc", "Item", "Object", "Sprite").forEach { name ->
                    add(JMenuItem(name).apply {
                        font = menuFont
                        addActionListener { openEditorTab(name) }
                    })
                }
            }

            val configurationsMenu = JMenu("Configurations").apply {
                font = menuFont
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                listOf("Enum", "Struct").forEach { name ->
                    add(JMenuItem(name).apply {
                        font = menuFont
                        addActionListener { openEditorTab(name) }
                    })
                }
            }

            add(definitionsMenu)
            add(configurationsMenu)
        }

        utilityMenu = JMenu("Tools").apply {
            font = menuFont
            mnemonic = KeyEvent.VK_T
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // Disabled until a cache is loaded; updateMenus enables it together with the Edit
            // menu.
            isEnabled = false

            val backupItem = JMenuItem("Backup cache").apply {
                font = menuFont
                addActionListener { backupCache() }
            }
            val unpackItem = JMenuItem("Restore backup").apply {
                font = menuFont
                addActionListener { unpackLastBackup() }
            }
            val fileManagerItem = JMenuItem("File manager").apply {
                font = menuFont
                addActionListener { openFileManager() }
            }
            val rebuildItem = JMenuItem("Rebuild cache").apply {
                font = menuFont
                addActionListener { rebuildCache() }
            }
            add(backupItem)
            add(unpackItem)
            add(fileManagerItem)
            add(rebuildItem)
        }

        // Support and About respond to mouse clicks on the menu header itself, since they have no
        // items. Each click on Support builds a new help frame whose two buttons open issue pages
        // in the desktop browser.
        val supportMenu = JMenu("Support").apply {
            font = menuFont
            mnemonic = KeyEvent.VK_S
            isFocusable = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    JFrame("Help / support").apply {
                        defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
                    }.run {
                        val message = "<html><div style='text-align: center;'>If you encounter any issues or have questions while using this editor,<br>you can submit a request or issue via GitHub or GitLab.</div></html>"
                        val messageLabel = JLabel(message).apply {
                            border = BorderFactory.createEmptyBorder(15, 15, 0, 15)
                            horizontalAlignment = SwingConstants.CENTER
                        }
                        add(messageLabel, BorderLayout.CENTER)

                        val buttonPanel = JPanel(FlowLayout(FlowLayout.CENTER, 15, 10))

                        val githubButton = JButton("GitHub").apply {
                            addActionListener {
                                val url = "https://github.com/example-author/example-editor/issues"
                                Desktop.getDesktop().browse(URI(url))
                            }
                        }

                        val gitlabButton = JButton("GitLab").apply {
                            addActionListener {
                                val url = "https://gitlab.com/example-group/example-editor/-/issues"
                                Desktop.getDesktop().browse(URI(url))
                            }
                        }

                        buttonPanel.add(githubButton)
                        buttonPanel.add(gitlabButton)

                        add(buttonPanel, BorderLayout.SOUTH)

                        pack()
                        setLocationRelativeTo(null)
                        isVisible = true
                    }
                }
            })
        }

        val aboutMenu = JMenu("About").apply {
            font = menuFont
            mnemonic = KeyEvent.VK_A
            isFocusable = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    try {
                        // Copies the bundled about text into a new temporary file so the desktop's
                        // default application can open it. A missing resource returns quietly, and
                        // any exception is swallowed.
                        val resource = this@MenuSelection.javaClass.getResource("/about.txt") ?: return
                        val tempFile = File.createTempFile("530-Editor", ".txt")
                        resource.openStream().use { input -> tempFile.outputStream().use { output -> input.copyTo(output) }}
                        Desktop.getDesktop().open(tempFile) } catch (ex: Exception) {}
                }
            })
        }

        add(loadMenu)
        add(Box.createHorizontalStrut(6))
        add(editorsMenu)
        add(Box.createHorizontalStrut(6))
        add(utilityMenu)
        add(Box.createHorizontalStrut(6))
        add(supportMenu)
        add(Box.createHorizontalStrut(6))
        add(Box.createHorizontalGlue())
        add(aboutMenu)

        adjustMenuBarSize(this)
    }

    /**
     * Gives every menu, and each item inside it at any depth, the same dark background, a fixed
     * 24-pixel height, a widened preferred width and a border that paints nothing. It then colours
     * the bar and reinstalls the look-and-feel delegates across it.
     */
    private fun adjustMenuBarSize(menuBar: JMenuBar) {
        val itemInsets = Insets(0, 15, 5, 15)
        val preferredHeight = 24

        fun styleMenuComponent(component: JMenuItem) {
            component.margin = itemInsets
            component.isOpaque = true
            component.background = Color(41, 44, 52)
            val pref = component.preferredSize
            // Adds 25 pixels to the natural width: an item that prefers 80 by 20 becomes 105 by
            // 24.
            component.preferredSize = Dimension(pref.width + 25, preferredHeight)

            component.border = object : AbstractBorder() {
                override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {}
            }
            if (component is JMenu) {
                for (i in 0 until component.itemCount) {
                    val item = component.getItem(i)
                    // JMenu.getItem returns null for entries that are not menu items, such as
                    // separators, so those are skipped.
                    if (item != null) styleMenuComponent(item)
                }
            }
        }

        for (i in 0 until menuBar.menuCount) {
            val menu = menuBar.getMenu(i)
            if (menu != null) styleMenuComponent(menu)
        }

        menuBar.isOpaque = true
        menuBar.background = Color(229, 178, 31)
        menuBar.border = BorderFactory.createEmptyBorder(1, 4, 1, 4)

        SwingUtilities.updateComponentTreeUI(menuBar)
    }

    /**
     * Called only after a successful load; nothing in this class disables the menus again.
     */
    private fun updateMenus() {
        editorsMenu.isEnabled = true
        utilityMenu.isEnabled = true
    }

    private fun showNoCacheError() {
        JOptionPane.showMessageDialog(null, "No cache found!", "Please load the cache first.", JOptionPane.ERROR_MESSAGE)
    }

    /**
     * Stores the chosen folder with a trailing slash, both here and in the settings; choosing
     * /home/u/cache gives "/home/u/cache/". Returns false when the chooser is cancelled.
     */
    private fun loadCache(): Boolean {
        return chooseDirectory(JFileChooser())?.also {
            cachePath = "$it/"
            Main.settings.cacheLocation = cachePath
        } != null
    }

    /**
     * Adopts Main.cacheLocation only when it is non-empty and exists; otherwise cachePath keeps
     * its value and the result is false.
     */
    private fun loadLastCache(): Boolean {
        return Main.cacheLocation.takeIf { it.isNotEmpty() && File(it).exists() }?.also {
            cachePath = it
        } != null
    }

    /**
     * Returns the absolute path of the chosen folder, or null on cancel or when nothing is
     * selected.
     */
    private fun chooseDirectory(chooser: JFileChooser): String? {
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile?.absolutePath
        } else null
    }

    // Lets tabs be rearranged by dragging them horizontally along the tab strip.
    private fun enableTabReordering(tabbedPane: JTabbedPane) {
        // The four locals are captured by both listeners and carry the drag state from press,
        // through drag, to release.
        var dragSourceIndex = -1
        var dropTargetIndex = -1
        var startMouseX = 0
        var dragging = false

        tabbedPane.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // The index is -1 when the press lands outside every tab, which makes mouseDragged
                // ignore the whole gesture.
                dragSourceIndex = tabbedPane.indexAtLocation(e.x, e.y)
                startMouseX = e.x
                dragging = false
            }

            override fun mouseReleased(e: MouseEvent) {
                // A tab moves only after a real drag has reached a different tab; a plain click
                // just clears highlights and resets the state.
                if (dragging && dragSourceIndex != -1 && dropTargetIndex != -1 && dropTargetIndex != dragSourceIndex) {
                    moveTab(tabbedPane, dragSourceIndex, dropTargetIndex)
                }
                clearTabHighlights(tabbedPane)
                dragSourceIndex = -1
                dropTargetIndex = -1
                dragging = false
            }
        })

        tabbedPane.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                if (dragSourceIndex == -1) return
                val threshold = 5
                // Movement of less than 5 pixels from the press point counts as a click. Once
                // dragging is set, this threshold no longer applies.
                if (!dragging && abs(e.x - startMouseX) < threshold) return

                dragging = true

                val tabCount = tabbedPane.tabCount
                if (tabCount == 0) return

                var newDropIndex = -1
                // Picks the first tab whose horizontal span contains the pointer, ignoring y. A
                // pointer past the last tab finds none and leaves the target unchanged.
                for (i in 0 until tabCount) {
                    val bounds = tabbedPane.getBoundsAt(i)
                    if (e.x >= bounds.x && e.x <= bounds.x + bounds.width) {
                        newDropIndex = i
                        break
                    }
                }

                // The highlight is redrawn only when the pointer enters a different tab.
                if (newDropIndex == -1 || newDropIndex == dropTargetIndex) return
                dropTargetIndex = newDropIndex

                // Direction is measured from the press point, so a pointer right of where the drag
                // began marks the target's right edge.
                val movingRight = e.x > startMouseX
                highlightTab(tabbedPane, dropTargetIndex, movingRight)
            }
        })
    }

    private fun moveTab(tabbedPane: JTabbedPane, src: Int, dest: Int) {
        // Only src is range-checked here; dest is clamped further down.
        if (src == dest || src !in 0 until tabbedPane.tabCount) return

        // Title, icon, tooltip, content and custom header are saved so the tab can be rebuilt at
        // its new index with the same close button.
        val title = tabbedPane.getTitleAt(src)
        val icon = tabbedPane.getIconAt(src)
        val tip = tabbedPane.getToolTipTextAt(src)
        val comp = tabbedPane.getComponentAt(src)
        val tabComp = tabbedPane.getTabComponentAt(src)

        tabbedPane.removeTabAt(src)

        // Removing the source tab shifts every later tab left by one, so when moving right the
        // target now sits at dest - 1 and dest is its right-hand side; when moving left, dest is
        // the target's left-hand side. Example with 4 tabs, src 1 and dest 3: after removal 3 tabs
        // remain, and the tab is inserted at 3, after the target. coerceIn keeps the index within
        // the shrunk tab count.
        val insertAt = dest.coerceIn(0, tabbedPane.tabCount)

        tabbedPane.insertTab(title, icon, comp, tip, insertAt)
        // insertTab creates the tab without the custom header, so the header is attached again
        // here.
        tabbedPane.setTabComponentAt(insertAt, tabComp)
        tabbedPane.selectedIndex = insertAt
    }

    /**
     * Only one tab is highlighted at a time. All borders are cleared first, then a 6-pixel white
     * edge is drawn on the side where the tab will land.
     */
    private fun highlightTab(tabbedPane: JTabbedPane, index: Int, movingRight: Boolean) {
        clearTabHighlights(tabbedPane)
        val comp = tabbedPane.getTabComponentAt(index)
        (comp as? JComponent)?.border = if (movingRight) BorderFactory.createMatteBorder(0, 0, 0, 6, Color.WHITE) else BorderFactory.createMatteBorder(0, 6, 0, 0, Color.WHITE)
    }

    /**
     * Resets every tab header to an empty border; headers that are not JComponents are skipped.
     */
    private fun clearTabHighlights(tabbedPane: JTabbedPane) {
        for (i in 0 until tabbedPane.tabCount) {
            (tabbedPane.getTabComponentAt(i) as? JComponent)?.border = BorderFactory.createEmptyBorder()
        }
    }

    /**
     * Needs an existing cache folder. A type that is already open just has its tab selected.
     * Otherwise the registered module builds a new panel against a freshly configured cache.
     */
    private fun openEditorTab(type: String) {
        if (cachePath.isEmpty() || !File(cachePath).exists()) {
            showNoCacheError()
            return
        }

        // The open tab holds a FadePanel that wraps the stored panel, so the lookup matches on the
        // wrapper's content.
        editorTabs[type]?.let { existingPanel ->
            (tabbedPane.components.find { it is FadePanel && it.content == existingPanel }
                    as? FadePanel)?.let { fadePanel ->
                tabbedPane.selectedComponent = fadePanel
            }
            return
        }

        // A type with no registered module returns without any message.
        val module = registeredEditors[type] ?: return

        try {
            // The delegate is configured with the current path and a keys file relative to the
            // working directory before getCache is called. CacheUtils.library is pointed at the
            // same library, so the new editor works on the cache that is loaded now.
            configureCacheDelegate(cachePath, "data/keys.json")
            val cache = getCache() as CacheDelegate
            CacheUtils.library = cache.library
            val panel = module.createPanel(cache)
            // The map stores the bare panel, while the tab shows it wrapped in a FadePanel.
            editorTabs[type] = panel
            addClosableTab(type, FadePanel(panel))
        } catch (e: Exception) {
            // Exceptions from configuring the cache, the cast or building the panel are reported
            // here as a dialog naming the editor type.
            JOptionPane.showMessageDialog(
                this@MenuSelection,
                "Failed to open $type Editor: ${e.message}",
                "Error",
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    /**
     * Asks for confirmation and an output folder, then rebuilds on a SwingWorker while a modal
     * dialog blocks the window. A cancelled confirm or chooser returns without changes.
     */
    private fun rebuildCache() {
        if (cachePath.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No cache found!", "Please load the cache first.", JOptionPane.ERROR_MESSAGE)
            return
        }
        if (JOptionPane.showConfirmDialog(this, "Rebuild cache indices?", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return
        val chooser = JFileChooser().apply {
            dialogTitle = "Select output directory"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return

        val outputDir = chooser.selectedFile
        val progressDialog = JDialog(this, "Rebuilding cache", true).apply {
            layout = BorderLayout(10, 10)
            add(JLabel("Please wait...", SwingConstants.CENTER), BorderLayout.NORTH)
            add(progressBar, BorderLayout.CENTER)
            pack()
            setLocationRelativeTo(null)
            isResizable = false
        }
        progressBar.value = 0

        object : SwingWorker<Unit, Int>() {
            // Set when the rebuild throws, so done() announces no success after the error.
            var failed = false

            /**
             * Runs off the event thread: it opens the library at cachePath, rebuilds it into the
             * chosen folder and then calls fixCrcs(true). Progress is published only once, at 100,
             * so the bar jumps straight from 0 to 100.
             */
            override fun doInBackground() {
                try {
                    val lib = CacheLibrary.create(cachePath)
                    try {
                        lib.rebuild(outputDir)
                        lib.fixCrcs(true)
                        publish(100)
                    } finally {
                        // Releases the cache's file handles, whether or not the rebuild failed.
                        lib.close()
                    }
                } catch (e: Exception) {
                    failed = true
                    // This code runs on the worker thread, so the error dialog is queued onto the
                    // event thread.
                    SwingUtilities.invokeLater {
                        JOptionPane.showMessageDialog(
                            null,
                            "Error rebuilding: ${e.message}",
                            "Error",
                            JOptionPane.ERROR_MESSAGE
                        )
                    }
                }
            }

            override fun process(chunks: List<Int>) {
                // Only the latest of any batched values is shown.
                progressBar.value = chunks.last()
            }

            /**
             * Runs on the event thread once doInBackground ends, whether it succeeded or failed.
             * Disposing the dialog releases the blocked setVisible call in rebuildCache.
             */
            override fun done() {
                progressBar.value = 100
                progressDialog.dispose()
                if (!failed) JOptionPane.showMessageDialog(
                    null,
                    "Cache rebuild complete!",
                    "Done",
                    JOptionPane.INFORMATION_MESSAGE
                )
            }
        }.execute()

        // Must come after execute: setting a modal dialog visible blocks here until done()
        // disposes it, so the worker has to be started first.
        progressDialog.isVisible = true
    }

    /**
     * Checks only that a path is set; exceptions thrown while the file manager is built are shown
     * in a dialog.
     */
    private fun openFileManager() {
        if (cachePath.isEmpty()) {
            JOptionPane.showMessageDialog(
                null,
                "No cache found!",
                "Please load the cache first.",
                JOptionPane.ERROR_MESSAGE
            )
            return
        }
        try {
            FileManager(cachePath).apply { isVisible = true }
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(null, "Error opening File Manager: ${e.message}")
        }
    }

    /**
     * Zips the whole cache folder into data/backups, a path relative to the working directory. The
     * file is named from the current time in yyyyMMdd_HHmmss form. A missing backup folder is
     * created first.
     */
    private fun backupCache() {
        if (cachePath.isEmpty()) {
            JOptionPane.showMessageDialog(
                null,
                "No cache found!",
                "Please load the cache first.",
                JOptionPane.ERROR_MESSAGE
            )
            return
        }

        val backupDir = File("data/backups/").apply { if (!exists()) mkdirs() }
        val zipFile = File(backupDir, "cache_backup_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.zip")

        try {
            // The empty prefix makes entry names relative to the cache folder, so the folder
            // itself does not appear in the archive.
            ZipOutputStream(FileOutputStream(zipFile)).use { zos -> zipDirectory(File(cachePath), zos, "") }
            JOptionPane.showMessageDialog(null, "Backup created: ${zipFile.name}")
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(null, "Backup failed: ${e.message}")
        }
    }

    /**
     * Picks the zip with the newest modification time. A missing backup folder makes listFiles
     * return null, which counts as no backups.
     */
    private fun unpackLastBackup() {
        val backupDir = File("data/backups/")
        val latest = backupDir.listFiles()?.filter { it.extension == "zip" }?.maxByOrNull { it.lastModified() }
        if (latest == null) {
            JOptionPane.showMessageDialog(null, "No backups found.")
            return
        }
        // The backup is restored into the loaded cache's folder, or into data/cache/ when none is
        // loaded.
        unzip(latest, File(cachePath.ifEmpty { "data/cache/" }))
        JOptionPane.showMessageDialog(null, "Restored backup: ${latest.name}.")
    }

    /**
     * Each entry is resolved to a canonical path, and entries that land outside the target folder
     * are skipped. Parent folders are created as needed, and existing files are overwritten.
     */
    private fun unzip(zipFile: File, targetDir: File) {
        val baseDir = targetDir.canonicalFile
        ZipFile(zipFile).use { zip ->
            for (entry in Collections.list(zip.entries())) {
                val file = File(baseDir, entry.name).canonicalFile
                if (!file.toPath().startsWith(baseDir.toPath())) continue
                if (entry.isDirectory) file.mkdirs()
                else {
                    file.parentFile.mkdirs()
                    zip.getInputStream(entry).use { input -> file.outputStream().use { output -> input.copyTo(output) }}
                }
            }
        }
    }

    /**
     * Recurses through folders and builds slash-separated entry names from the parent path; file
     * b.dat inside subfolder a becomes the entry "a/b.dat". Only files get entries, so empty
     * folders are not stored.
     */
    private fun zipDirectory(dir: File, zos: ZipOutputStream, parent: String) {
        if (!dir.exists()) {
            JOptionPane.showMessageDialog(
                null,
                "No cache found!",
                "Please load the cache first.",
                JOptionPane.ERROR_MESSAGE
            )
            return
        }
        if (dir.isDirectory) {
            // A folder whose listing fails returns null here and adds nothing to the archive.
            dir.listFiles()?.forEach { zipDirectory(it, zos, if (parent.isEmpty()) it.name else "$parent/${it.name}") }
        } else {
            FileInputStream(dir).use { fis ->
                zos.putNextEntry(ZipEntry(parent))
                fis.copyTo(zos)
                zos.closeEntry()
            }
        }
    }
}
