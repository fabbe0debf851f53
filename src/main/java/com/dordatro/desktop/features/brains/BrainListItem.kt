package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.ids.BrainId

import java.time.Instant

/**
 * One row of the brain list as the grid shows it.
 */
data class BrainListItem(
    val id: BrainId,
    val name: String,
    val isPinned: Boolean,
    /** Capability flags the consuming features gate against. */
    val permissions: BrainPermissions = BrainPermissions.Unrestricted,
    /** Per-brain document counts; null when unknown. */
    val holdings: BrainDocumentCounts? = null,
    /** When the brain was last opened; null when unknown. */
    val lastOpenedAt: Instant? = null,
    /** When the brain was created, for the Added sort ([BrainSortOrder.ADDED]). */
    val createdAt: Instant = java.time.Instant.EPOCH,
    /** True while the row's key is being changed. */
    val keyChanging: Boolean = false,
)
