package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.BrainId

internal suspend fun AskViewModel.runPreselectBrains(brainIds: List<BrainId>) {
    // Resolve the ids, skipping any that fail to load, and derive the workspace
    // from the first one; nothing resolved => nothing to scope.
    val seeds = brainIds.mapNotNull { runCatching { brainRepository.getBrain(it) }.getOrNull() }
    // If the ids resolve to A in W1, B in W2 and C in W1, target is W1 and scoped is [A, C].
    val target = seeds.firstOrNull()?.workspaceId ?: return
    // Keep only the ids that belong to the target workspace.
    val scoped = seeds.filter { it.workspaceId == target }.map { it.id }

    if (target != activeWorkspaceId) {
        // A failed switch leaves the draft untouched.
        try {
            workspaceSession.switchTo(target)
        } catch (_: Throwable) {
            return
        }
    }

    // Runs after any switch, against the target workspace rather than the previous one.
    dismissOpenRunPrompt(target)

    // Install the new scope in one update, clearing the previous selection.
    updateLocal(target) {
        // Clearing threadId detaches the draft from any open thread.
        it.copy(
            selectedThreadId = null,
            selectedBrainIds = scoped,
            selectedDocumentIds = emptyList(),
            executionState = AskExecutionState.Idle,
            operationError = null,
        )
    }
}
