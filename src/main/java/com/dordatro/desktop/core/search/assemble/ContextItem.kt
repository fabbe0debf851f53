package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.domain.ids.DocumentChunkId

/**
 * One collapsed context item: the potentially expanded text, the citation
 * identity, and the original retrieved chunks grouped into it.
 */
data class ContextItem(
    val label: CitationLabel,
    val text: String,
    val source: CitationSource,
    val contributingChunkIds: List<DocumentChunkId>,
    val isPrimaryMatch: Boolean,
)
