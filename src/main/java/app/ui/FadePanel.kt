/*
 * Wraps an editor panel in a transparent container and uses a Swing timer to raise its paint alpha
 * from 0 to 1 in steps of a tenth.
 */
package app.ui

import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JPanel
import javax.swing.Timer

// Holds an editor's panel and fades it in the first time it is shown.
class FadePanel(val content: JPanel) : JPanel(BorderLayout()) {

    private var alpha = 0f

    init {
        isOpaque = false
        add(content, BorderLayout.CENTER)
        // Ticks every 20 ms and stops at full opacity, so the fade takes roughly ten ticks.
        Timer(20, null).apply {
            addActionListener {
                alpha = minOf(1f, alpha + 0.1f)
                if (alpha >= 1f) stop()
                repaint()
            }
        }.start()
    }

    override fun paint(g: Graphics) {
        (g as Graphics2D).composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)
        super.paint(g)
    }
}
