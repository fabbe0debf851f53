package com.dordatro.desktop.core.data.brain

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId

import java.time.Instant

import kotlinx.coroutines.flow.Flow

/**
 * Reads, observes and writes Brains.
 */
interface BrainRepository {
    /** The Brains of [workspaceId]. */
    fun observeBrains(workspaceId: WorkspaceId): Flow<List<Brain>>

    /** The pinned Brains of [workspaceId]. */
    fun observePinnedBrains(workspaceId: WorkspaceId): Flow<List<Brain>>

    /**
     * Returns null for an unknown id.
     */
    suspend fun getBrain(id: BrainId): Brain?

    /**
     * The repository picks the id and creation time; the materialize methods take both from the
     * caller.
     */
    suspend fun createBrain(workspaceId: WorkspaceId, name: String): Brain

    /** Materializes the Brain [id] in [workspaceId] with [name] and [createdAt]. */
    suspend fun materializeBrain(
        workspaceId: WorkspaceId,
        id: BrainId,
        name: String,
        createdAt: Instant,
    ): Brain

    /** Materializes the Brain [id] in [workspaceId] under [placeholderName]. */
    suspend fun materializeUnnamedBrain(
        workspaceId: WorkspaceId,
        id: BrainId,
        placeholderName: String,
        createdAt: Instant,
    ): Brain

    /**
     * Returns the updated Brain, so callers need no separate read.
     */
    suspend fun renameBrain(id: BrainId, name: String): Brain

    suspend fun setPinned(id: BrainId, pinned: Boolean): Brain

    /** Records [openedAt] as the time the Brain was opened. */
    suspend fun markOpened(id: BrainId, openedAt: Instant)

    suspend fun deleteBrain(id: BrainId)

    /** Whether sync has recorded the Brain [id] as deleted. */
    suspend fun isDeletedInSync(id: BrainId): Boolean
}
