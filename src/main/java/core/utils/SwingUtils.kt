/*
 * Adds a grey prompt label inside a text field and hides it whenever the field's document holds
 * text.
 */
package core.utils

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

object SwingUtils {

    // Grey prompt text laid over the field while it is empty.
    fun setTextPrompt(field: JTextField, text: String) {
        val prompt = JLabel(text).apply { foreground = Color.GRAY }
        // The field gets a BorderLayout so that the label, added without a constraint, fills its
        // centre.
        field.layout = BorderLayout()
        field.add(prompt)
        field.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = update()
            override fun removeUpdate(e: DocumentEvent) = update()
            override fun changedUpdate(e: DocumentEvent) = update()
            private fun update() { prompt.isVisible = field.text.isEmpty() }
        })
    }
}
