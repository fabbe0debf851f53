package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** A read request; both caps, [maxUnits] and [maxChars], must be positive. */
data class ReadRequest(
    val versionId: DocumentVersionId,
    val sourceRevisionId: String,
    val target: ReadTarget,
    val maxUnits: Int,
    val maxChars: Int,
) {
    /**
     * Zero or negative caps throw IllegalArgumentException, so every request can take at least one
     * unit.
     */
    init {
        require(maxUnits > 0 && maxChars > 0) { "read caps must be positive" }
    }
}
