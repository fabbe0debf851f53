package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.search.assemble.SourceRange

/** Preview of a cited source. */
public data class CitationPreview(
    val brainDisplayName: String,
    val documentDisplayName: String,
    val range: SourceRange,
    val excerpt: String?,
    val supportChanged: Boolean = false,
)
