package com.dordatro.desktop.core.pii

import java.nio.ByteBuffer
import java.security.MessageDigest

/** In-memory LRU cache of per-window token predictions over an access-ordered
 * [LinkedHashMap]; the eldest entry is dropped once more than [maxEntries]
 * are held. Keys come from [keyOf] over a window's token ids. */
class WindowPredictionCache(private val maxEntries: Int = DEFAULT_MAX_ENTRIES) {

    /** One cached window: per-position label ids and scores. */
    class Entry(val labels: ShortArray, val scores: DoubleArray)

    private val entries: LinkedHashMap<String, Entry> =
        object : LinkedHashMap<String, Entry>(INITIAL_CAPACITY, LOAD_FACTOR, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean =
                size > maxEntries
        }

    val size: Int
        get() = entries.size

    operator fun get(key: String): Entry? = entries[key]

    fun put(key: String, entry: Entry) {
        entries[key] = entry
    }

    fun clear() {
        entries.clear()
    }

    /** SHA-256 of a window's ids (length-prefixed, big-endian longs) as
     * lowercase hex. */
    fun keyOf(window: LongArray): String {
        // One 4-byte count plus 8 bytes per id; three ids need 28 bytes.
        val bytes = ByteBuffer.allocate(4 + window.size * 8)
        bytes.putInt(window.size)
        for (id in window) {
            bytes.putLong(id)
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes.array())
        // A SHA-256 digest is 32 bytes, so every key is 64 hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val DEFAULT_MAX_ENTRIES = 128
        private const val INITIAL_CAPACITY = 32
        private const val LOAD_FACTOR = 0.75f
    }
}
