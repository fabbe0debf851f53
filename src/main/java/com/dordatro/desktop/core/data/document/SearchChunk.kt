package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.document.DocumentChunk

/**
 * A chunk plus the display name and media type of its document.
 */
data class SearchChunk(
    val chunk: DocumentChunk,
    val documentDisplayName: String,
    val documentMediaType: String,
)
