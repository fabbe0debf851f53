package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.ui.components.ContentState

// ─── UI state ─────────────────────────────────────────────────────────

data class TeamBrainsUiState(
    val brains: List<TeamBrainRowUi> = emptyList(),
    val loading: Boolean = false,
    val mutating: Boolean = false,
    /** Whether the Create action is enabled. */
    val canCreate: Boolean = false,
    val createName: String = "",
    val grantTargets: List<TeamBrainGrantTargetUi> = emptyList(),
    val grantTargetByBrain: Map<BrainId, String> = emptyMap(),
    val access: Map<BrainId, BrainAccessUi> = emptyMap(),
    val pendingAccessRemoval: PendingAccessRemoval? = null,
    /** Text of a dismissable status notice. */
    val notice: String? = null,
    /** Text of a dismissable error banner. */
    val error: String? = null,
    /** Explicit page-level content state. */
    val content: ContentState = ContentState.Unknown,
) {
    /** True when creation is allowed and some brain is still awaiting its provider. */
    val retryProvisioningOffered: Boolean
        get() = canCreate && brains.any { it.lifecycle == TeamBrainLifecycle.PROVIDER_PENDING }

    /** "Needs attention" zone preserving the original order. */
    val needsAttention: List<TeamBrainRowUi> get() = brains.filter { it.needsAttention() }

    /** "All team brains" remainder preserving the original order. */
    val settled: List<TeamBrainRowUi> get() = brains.filterNot { it.needsAttention() }

    /** The member id chosen to receive a grant on [brainId]; blank until one is picked. */
    fun grantTargetFor(brainId: BrainId): String = grantTargetByBrain[brainId].orEmpty()

    /** Rollup counts by lifecycle and key delivery. */
    val archivedCount: Int get() = brains.count { it.lifecycle == TeamBrainLifecycle.ARCHIVED }
    /**
     * Counts the same provider-pending brains that drive retryProvisioningOffered, but without the
     * canCreate gate, so this can be nonzero while retry is not offered.
     */
    val awaitingDirectoryCount: Int
        get() = brains.count { it.lifecycle == TeamBrainLifecycle.PROVIDER_PENDING }
    /**
     * Keyed on the key-delivery flag, not lifecycle, so one brain may be counted here and also in
     * archivedCount or awaitingDirectoryCount; the three counts can overlap and need not add up to
     * brains.size.
     */
    val awaitingKeysCount: Int get() = brains.count { it.pendingKeyDelivery }
}
