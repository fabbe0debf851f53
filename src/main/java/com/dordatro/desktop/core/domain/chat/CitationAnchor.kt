package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.UnitId
import java.security.MessageDigest

/**
 * One citation occurrence: the cited character range [charStart]..[charEnd]
 * within a source revision, plus an [integrityHash] of the cited text.
 */
data class CitationAnchor(
    val occurrence: Int,
    val claimId: String,
    val sourceRevisionId: String,
    val unitId: UnitId,
    val charStart: Int,
    val charEnd: Int,
    val handleVersion: Int = HANDLE_VERSION,
    val integrityHash: String,
) {
    init {
        // Rejects a negative start or an end before the start; an empty range where start equals
        // end is allowed.
        require(charStart in 0..charEnd) { "anchor range must be ordered" }
    }

    companion object {
        const val HANDLE_VERSION: Int = 1

        /** Lowercase hex SHA-256 of [exactText]. */
        fun integrityHashOf(exactText: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(exactText.encodeToByteArray())
                .joinToString(separator = "") { "%02x".format(it) }
    }
}
