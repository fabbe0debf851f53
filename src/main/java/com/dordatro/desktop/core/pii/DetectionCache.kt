package com.dordatro.desktop.core.pii

import androidx.compose.runtime.internal.StabilityInferred
import java.security.MessageDigest

/**
 * Bounded, in-process memoisation of detector results, keyed by the exact text
 * and the configuration that produced them.
 *
 * Detection over the same text with the same configuration is pure, so its result
 * can be reused instead of running the detectors again.
 *
 * The cache key is a SHA-256 hash of the configuration and the text. The text
 * itself is never stored, neither as the key nor anywhere else. The value holds
 * spans, which do not contain the text either (see [DetectedSpan]).
 *
 * Bounded by entry count; least-recently-used entries are evicted first.
 *
 * The configuration is part of the key, so results produced under a previous
 * configuration are simply different keys and are never returned.
 */
@StabilityInferred(parameters = 0)
class DetectionCache(private val maxEntries: Int = DEFAULT_MAX_ENTRIES) {

    // Access-ordered, so least-recently-used entries are evicted first.
    private val entries = object : LinkedHashMap<String, List<DetectedSpan>>(INITIAL_CAPACITY, LOAD_FACTOR, true) {
        // Runs after every insertion. Access order makes the eldest entry the least recently used
        // one. With maxEntries 0 or less, no entry stays cached.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<DetectedSpan>>?): Boolean =
            size > maxEntries
    }

    /** Entries served from the cache. Counters only — never text or spans. */
    var hits: Long = 0
        private set

    /** Lookups that ran the detector. Counters only — never text or spans. */
    var misses: Long = 0
        private set

    /**
     * The map is not thread-safe, so even reading its size takes the lock.
     */
    val size: Int get() = synchronized(entries) { entries.size }

    /**
     * Returns the cached result for [text] under [configuration], or computes it
     * with [detect] and caches it. The configuration string is whatever determines
     * detector behaviour, so that results produced under different settings never
     * share a key.
     */
    fun getOrDetect(
        text: String,
        configuration: String,
        detect: () -> List<DetectedSpan>,
    ): List<DetectedSpan> {
        val key = keyOf(configuration, text)
        synchronized(entries) {
            // A get on an access-ordered map reorders entries, so even a read changes the map and
            // must hold the lock.
            entries[key]?.let { hits += 1; return it }
        }
        // Compute outside the lock: detection can be slow and must not block reads.
        val result = detect()
        // Two threads that miss on the same key both run detect and both count a miss; the later
        // result replaces the earlier one. An empty list is cached like any other result and is a
        // hit next time.
        synchronized(entries) {
            misses += 1
            entries[key] = result
        }
        return result
    }

    private fun keyOf(configuration: String, text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(configuration.encodeToByteArray())
        // Without the separator, configuration "ab" with text "c" and configuration "a" with text
        // "bc" would hash the same input.
        digest.update(SEPARATOR)
        digest.update(text.encodeToByteArray())
        // 32 digest bytes become 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val DEFAULT_MAX_ENTRIES = 2_048

        private const val INITIAL_CAPACITY = 64
        private const val LOAD_FACTOR = 0.75f

        // Separates the configuration from the text in the hashed input.
        private const val SEPARATOR: Byte = 0
    }
}
