package core.utils

import com.displee.cache.CacheLibrary

// The lookups that editor panels make while they are built.
object CacheUtils {

    lateinit var library: CacheLibrary

    // Ids of a definition type: archive shl bits or file, or the files of one fixed archive.
    fun ids(index: Int, bits: Int, fixedArchive: Int = -1): List<Int> {
        if (!library.exists(index)) return emptyList()
        val idx = library.index(index)
        if (fixedArchive >= 0) return idx.archive(fixedArchive)?.fileIds()?.toList() ?: emptyList()
        return idx.archiveIds().flatMap { archive ->
            idx.archive(archive)?.fileIds()?.map { (archive shl bits) or it } ?: emptyList()
        }
    }
}
