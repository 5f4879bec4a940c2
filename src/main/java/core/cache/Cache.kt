package core.cache

import com.displee.cache.CacheLibrary

// What the editors read from and write to the cache they are handed.
interface Cache {
    fun data(index: Int, archive: Int, file: Int): ByteArray?

    // Writes one file and persists it at once.
    fun put(index: Int, archive: Int, file: Int, data: ByteArray)
}

class CacheDelegate(val path: String) : Cache {

    val library: CacheLibrary = CacheLibrary.create(path)

    override fun data(index: Int, archive: Int, file: Int): ByteArray? = library.data(index, archive, file)

    override fun put(index: Int, archive: Int, file: Int, data: ByteArray) {
        val target = library.index(index)
        // Archives that were only read are unflagged, so the update rewrites just this one.
        target.flaggedArchives().forEach { it.unFlag() }
        library.put(index, archive, file, data)
        target.update()
    }
}

private var current: CacheDelegate? = null

// The keys file holds XTEA keys for map archives, which no editor reads; a missing one is no error.
fun configureCacheDelegate(path: String, keysPath: String) {
    if (current?.path != path) current = CacheDelegate(path)
}

fun getCache(): Cache = current ?: error("No cache configured")
