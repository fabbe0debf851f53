package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.search.evidence.EvidenceItem

/**
 * The output of scoped knowledge search: the retrieved evidence [items] and their
 * [characterCount].
 */
data class ScopedContextPackage(
    val items: List<EvidenceItem>,
    val characterCount: Int,
)
