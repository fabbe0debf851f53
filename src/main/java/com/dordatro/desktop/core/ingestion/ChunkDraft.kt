/*
 * Describes one chunk of text with its order index, heading path, start and end anchors and block
 * indices, which default to an empty list.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.SourceAnchor

data class ChunkDraft(
    val chunkIndex: Int,
    val text: String,
    val headingPath: List<String>,
    val startAnchor: SourceAnchor,
    val endAnchor: SourceAnchor,
    val blockIndices: List<Int> = emptyList(),
) {
    /**
     * Computed from text on each access, so it always matches the text's length.
     */
    val characterCount: Int get() = text.length
}
