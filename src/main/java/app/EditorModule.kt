package app

import core.cache.CacheDelegate
import javax.swing.JPanel

// One editor of the Edit menu, registered under its name.
interface EditorModule {
    val name: String
    fun createPanel(cache: CacheDelegate): JPanel
}
