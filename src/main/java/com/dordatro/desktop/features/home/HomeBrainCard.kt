package com.dordatro.desktop.features.home

import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.ids.BrainId

import java.time.Instant

/**
 * One brain as Home shows it.
 */
data class HomeBrainCard(
    val id: BrainId,
    val name: String,
    val isPinned: Boolean = false,
    val holdings: BrainDocumentCounts? = null,
    val lastOpenedAt: Instant? = null,
)
