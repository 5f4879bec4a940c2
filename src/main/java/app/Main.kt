package app

import app.settings.Settings
import javax.swing.SwingUtilities

object Main {

    val settings = Settings()

    // Read at each use, so a location saved from the settings panel is the one loaded next.
    val cacheLocation: String get() = settings.cacheLocation

    @JvmStatic
    fun main(args: Array<String>) {
        SwingUtilities.invokeLater { MenuSelection() }
    }
}
