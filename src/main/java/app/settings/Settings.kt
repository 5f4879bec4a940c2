package app.settings

import java.io.File
import java.util.Properties

// Kept in data/settings.properties; every change is written at once, so the next start finds it.
class Settings(private val file: File = File("data/settings.properties")) {

    private val properties = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    var cacheLocation: String
        get() = get("cacheLocation") ?: ""
        set(value) = set("cacheLocation", value)

    operator fun get(key: String): String? = properties.getProperty(key)

    operator fun set(key: String, value: String) {
        properties.setProperty(key, value)
        file.parentFile?.mkdirs()
        file.outputStream().use { properties.store(it, null) }
    }
}
