/*
 * A Swing window that copies entries returned by cache.data(7, id) into separate files named after
 * each requested ID. The user types IDs and can pick a target directory. exportModels parses them
 * with parseIds, then a SwingWorker reads each entry from the shared cache and saves it with
 * writeFile off the event thread, publishing percentages to the progress bar. Status lines all go
 * through log, which queues its work onto the event thread, so the worker calls it directly. After
 * a run, the report button writes the log text to disk and opens it.
 */
package utils

import app.settings.WindowManager
import com.displee.cache.CacheLibrary
import core.utils.SwingUtils
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import kotlin.math.max
import kotlin.math.min

/**
 * A GUI tool for exporting cache models.
 *
 * Supports:
 * - Single model ID
 * - ID range (start-end)
 * - Comma-separated list of IDs
 *
 * Files are saved as `<id>.dat`.
 *
 * Default export directory: `data/export/models/`
 */
class ModelExporter(cachePath: String) : JFrame("Model exporter") {

    /**
     * Opened once per window and used from the worker thread; the window listener closes it when
     * the frame is disposed.
     */
    val cache: CacheLibrary = CacheLibrary.create(cachePath)

    private val idField = JTextField().apply {
        toolTipText = "Examples: 123 | 100-200 | 1,5,10"
        SwingUtils.setTextPrompt(this, "Examples: 123 | 100-200 | 1,5,10")
        font = Font("JetBrains Mono", Font.PLAIN, 13)
    }

    private val exportDirField = JTextField().apply { isEditable = false }
    private val selectDirButton = JButton("Select directory")
    private val exportButton = JButton("Export")
    private val clearLogButton = JButton("Clear log")
    val openLogButton = JButton("Open report").apply { isEnabled = false }

    private val logArea = JTextArea(10, 40).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        font = Font("JetBrains Mono", Font.PLAIN, 12)
    }

    val progressBar = JProgressBar(0, 100).apply {
        isStringPainted = true
        preferredSize = Dimension(300, 22)
    }

    /**
     * Stays null until a directory is approved in the chooser, so exportModels falls back to a
     * path relative to the working directory.
     */
    private var exportDir: File? = null

    init {
        // Closing disposes only this window, not the whole application, and releases its cache.
        defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            // windowClosed fires after dispose, which DISPOSE_ON_CLOSE triggers when the user
            // closes the frame.
            override fun windowClosed(e: WindowEvent) = cache.close()
        })
        setSize(500, 420)
        setLocationRelativeTo(null)
        WindowManager.register(this)

        layout = BorderLayout(10, 10)
        add(buildTopPanel(), BorderLayout.NORTH)
        add(buildLogPanel(), BorderLayout.CENTER)
        add(progressBar, BorderLayout.SOUTH)

        selectDirButton.addActionListener { selectExportDirectory() }
        exportButton.addActionListener { exportModels() }
        clearLogButton.addActionListener { logArea.text = "" }
        openLogButton.addActionListener { saveAndOpenLog() }

        isVisible = true
    }

    private fun buildTopPanel(): JPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(10, 15, 10, 15)

        add(JPanel(BorderLayout(8, 4)).apply {
            add(JLabel("Model ID(s):"), BorderLayout.WEST)
            add(idField, BorderLayout.CENTER)
        })
        add(Box.createVerticalStrut(8))

        add(JPanel(BorderLayout(8, 4)).apply {
            add(JLabel("Export directory:"), BorderLayout.WEST)
            add(exportDirField, BorderLayout.CENTER)
            add(selectDirButton, BorderLayout.EAST)
        })
        add(Box.createVerticalStrut(10))

        add(JPanel(FlowLayout(FlowLayout.CENTER, 10, 6)).apply {
            add(exportButton)
            add(openLogButton)
            add(clearLogButton)
        })
    }

    private fun buildLogPanel(): JPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createTitledBorder("Logs")
        add(JScrollPane(logArea), BorderLayout.CENTER)
    }

    private fun selectExportDirectory() {
        val chooser = JFileChooser().apply {
            dialogTitle = "Select export directory"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        // Only an approved choice replaces exportDir; cancelling keeps any earlier selection.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            exportDir = chooser.selectedFile
            exportDirField.text = exportDir!!.absolutePath
            log("Export directory set to: ${exportDir!!.absolutePath}")
        }
    }

    private fun exportModels() {
        val ids = parseIds(idField.text)
        // parseIds returns an empty list for blank or unparsable input, so this also guarantees
        // ids.size is non-zero for the progress division below.
        if (ids.isEmpty()) {
            log("Please enter valid model ID(s).")
            return
        }

        // Default export directory if none selected
        val dir = exportDir ?: File("data/export/models").apply { mkdirs() }
        // The field shows the fallback path, but exportDir itself stays null, so a later selection
        // still takes precedence.
        exportDirField.text = dir.absolutePath

        log("Starting export of ${ids.size} model(s) to ${dir.absolutePath}")
        progressBar.value = 0
        // Kept disabled while the worker runs and re-enabled in done.
        openLogButton.isEnabled = false

        object : SwingWorker<Unit, Int>() {
            /**
             * Incremented only inside doInBackground and read in done, which SwingWorker runs
             * after the background work ends.
             */
            var exported = 0
            override fun doInBackground() {
                ids.forEachIndexed { index, id ->
                    try {
                        val model = cache.data(7, id)
                        if (model == null) {
                            log("Model $id not found.")
                        } else {
                            val outFile = File(dir, "$id.dat")
                            writeFile(model, outFile)
                            log("Exported model $id (${model.size} bytes)")
                            exported++
                        }
                    } catch (e: Exception) {
                        log("Failed to export model $id: ${e.message}")
                    }
                    // Integer percentage of IDs handled; for 3 IDs this publishes 33, 66, then
                    // 100.
                    publish((index + 1) * 100 / ids.size)
                }
            }

            override fun process(chunks: List<Int>) {
                // Several published values can arrive in one chunk list, and only the newest
                // matters.
                progressBar.value = chunks.lastOrNull() ?: 0
            }

            override fun done() {
                // Set explicitly so the bar reads full once the worker finishes.
                progressBar.value = 100
                openLogButton.isEnabled = true
                log("Export complete: $exported / ${ids.size} model(s)")
            }
        }.execute()
    }

    /**
     * Parses a string into a sorted list of distinct integers.
     */
    private fun parseIds(input: String): List<Int> {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return emptyList()
        return when {
            // The dash test runs before the comma test. "1,5-10" splits into "1,5" and "10", the
            // first part fails to parse, and the result is empty. A leading minus as in "-5"
            // leaves an empty start and also yields no IDs.
            trimmed.contains("-") -> {
                // With limit 2 the destructuring always gets two parts; "1-2-3" gives "1" and
                // "2-3", and the second fails to parse.
                val (start, end) = trimmed.split("-", limit = 2)
                val s = start.toIntOrNull() ?: return emptyList()
                val e = end.toIntOrNull() ?: return emptyList()
                (min(s, e)..max(s, e)).toList()
            }
            // Unparsable pieces are silently dropped, so "1,x,3" yields [1, 3].
            trimmed.contains(",") -> trimmed.split(",").mapNotNull { it.trim().toIntOrNull() }
            else -> listOfNotNull(trimmed.toIntOrNull())
        }.distinct().sorted()
    }

    fun writeFile(data: ByteArray, file: File) {
        // Overwrites any existing file. use closes the stream even when write throws, and the
        // exception reaches the worker's per-ID catch.
        FileOutputStream(file).use { it.write(data) }
    }

    private fun saveAndOpenLog() {
        try {
            val logDir = File("data/logs").apply { mkdirs() }
            // The same file is overwritten on each save, so it holds only the current log area
            // text.
            val logFile = File(logDir, "model_export_log.txt")
            logFile.writeText(logArea.text)
            // Without desktop support the file is still written but not opened.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(logFile)
        } catch (e: IOException) {
            log("Error opening log file: ${e.message}")
        }
    }

    fun log(msg: String) {
        // Both the append and the caret move run on the event thread; moving the caret to the
        // document end scrolls the view to the newest line.
        SwingUtilities.invokeLater {
            logArea.append("$msg\n")
            logArea.caretPosition = logArea.document.length
        }
    }
}
