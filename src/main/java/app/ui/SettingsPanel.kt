/*
 * Edits the cache location: the field shows the saved value, and Save writes the trimmed text
 * straight to the settings file.
 */
package app.ui

import app.settings.Settings
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class SettingsPanel(private val settings: Settings) : JPanel(BorderLayout()) {

    private val cacheLocationField = JTextField(30)

    init {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        add(JPanel(BorderLayout(8, 0)).apply {
            add(JLabel("Cache location:"), BorderLayout.WEST)
            add(cacheLocationField, BorderLayout.CENTER)
        }, BorderLayout.NORTH)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("Save").apply {
                // Trimmed, so spaces around the text never reach the stored path.
                addActionListener { settings.cacheLocation = cacheLocationField.text.trim() }
            })
        }, BorderLayout.SOUTH)
        refreshFields()
    }

    /**
     * Overwrites the field with the saved value, dropping any unsaved typing; it is called once at
     * construction.
     */
    fun refreshFields() {
        cacheLocationField.text = settings.cacheLocation
    }
}
