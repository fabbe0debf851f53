package com.dordatro.desktop.core.domain.document

/**
 * Ordered [SourceBlock]s forming a block-anchored view of a document, with optional per-page
 * extractions in [pages].
 */
data class CanonicalDocument(
    val blocks: List<SourceBlock>,
    val pages: List<PageExtraction>? = null,
)
