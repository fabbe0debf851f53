/*
 * Wraps source entries and fingerprints them with SHA-256; EMPTY is a shared instance with no
 * entries.
 */
package com.dordatro.desktop.core.domain.chat

import java.security.MessageDigest

data class SourceManifest(
    val entries: List<SourceManifestEntry>,
) {
    val size: Int
        get() = entries.size

    fun hash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Entry order changes the hash; fields are joined by '|' and each entry ends with a
        // newline.
        entries.forEach { entry ->
            digest.update((entry.brainId.value + "|" + entry.documentId.value + "|").encodeToByteArray())
            digest.update((entry.documentVersionId.value + "|" + entry.sourceRevisionId + "\n").encodeToByteArray())
        }
        // Yields 64 lowercase hex characters; with no entries it is the digest of empty input.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        val EMPTY = SourceManifest(emptyList())
    }
}
