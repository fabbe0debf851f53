package com.dordatro.desktop.core.domain.brain

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.time.Instant

/**
 * A workspace-scoped brain record.
 */
data class Brain(
    val id: BrainId,
    val workspaceId: WorkspaceId,
    val name: String,
    val isPinned: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
    val lastOpenedAt: Instant?,
)
