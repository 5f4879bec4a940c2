/*
 * Shows a message label in a borderless window owned by the given window, places it near the
 * owner's bottom edge and disposes it after three seconds.
 */
package app.ui

import java.awt.Color
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JWindow
import javax.swing.Timer

// A small notice over the bottom of its owner that closes itself.
object ToastNotification {

    const val INFO = 0

    fun show(kind: Int, message: String, owner: Window) {
        JWindow(owner).apply {
            contentPane.add(JLabel(message).apply {
                isOpaque = true
                // Only INFO gets the dark background; any other kind shows red.
                background = if (kind == INFO) Color(41, 44, 52) else Color(150, 30, 30)
                foreground = Color.WHITE
                border = BorderFactory.createEmptyBorder(8, 14, 8, 14)
            })
            pack()
            // Centred horizontally on the owner, with the toast's bottom edge 40 pixels above the
            // owner's.
            setLocation(owner.x + (owner.width - width) / 2, owner.y + owner.height - height - 40)
            isVisible = true
            Timer(3000) { dispose() }.apply { isRepeats = false }.start()
        }
    }
}
