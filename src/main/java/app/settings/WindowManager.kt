/*
 * Applies a window's saved bounds when it is registered, then saves them again on every move or
 * resize, keyed by the window's class.
 */
package app.settings

import app.Main
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

// Remembers where each kind of window was and how large, so it reopens there.
object WindowManager {

    fun register(window: Window) {
        val key = "window.${window.javaClass.name}"
        // Applied only when the value splits into exactly four integers (x,y,width,height);
        // otherwise the window keeps the bounds it has.
        Main.settings[key]?.split(",")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 4 }?.let { (x, y, w, h) ->
            window.bounds = Rectangle(x, y, w, h)
        }
        window.addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) = save()
            override fun componentResized(e: ComponentEvent) = save()
            private fun save() = with(window.bounds) { Main.settings[key] = "$x,$y,$width,$height" }
        })
    }
}
