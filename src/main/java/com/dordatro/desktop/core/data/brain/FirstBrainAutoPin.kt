package com.dordatro.desktop.core.data.brain

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Pins each workspace's first Brain once, deciding from what the workspace's brain
 * list is OBSERVED to do rather than from the moment a brain arrives.
 *
 * The policy, per watched workspace:
 *
 * - Once the workspace is marked in settings, nothing more happens for it.
 * - An empty list is only remembered; nothing is marked or pinned.
 * - The first non-empty list after an empty observation grew from nothing while we
 *   watched. If the user already pinned one of its brains, the workspace is just
 *   marked; otherwise it is marked and the oldest brain (ties broken by id) pinned.
 * - The first non-empty list with no empty observation before it held brains that
 *   were there before we looked. The workspace is marked without pinning anything.
 *
 * "Observed empty" starts FALSE each time a workspace is watched, so brains that
 * are already present in its first emission are never auto-pinned.
 */
class FirstBrainAutoPin(
    private val scope: CoroutineScope,
    private val workspaceSession: WorkspaceSession,
    private val brainRepositoryFor: (WorkspaceId) -> BrainRepository,
    private val settingsStore: SettingsStore,
    private val logger: Logger,
) {

    fun start() {
        scope.launch {
            // Switching workspaces cancels the previous watch and starts a fresh one for the new
            // id.
            workspaceSession.activeWorkspace.collectLatest { workspace -> watch(workspace.id) }
        }
    }

    // collectLatest cancelling this is NOT a failure and must not be swallowed.
    // Narrower than runCatching so cancellation propagates. Only the exception's
    // class name is logged.
    private suspend fun watch(workspaceId: WorkspaceId) {
        try {
            follow(workspaceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn("first_brain_auto_pin_unavailable", "cause" to e::class.simpleName)
        }
    }

    private suspend fun follow(workspaceId: WorkspaceId) {
        val repository = brainRepositoryFor(workspaceId)
        // Reset on every watch, so brains already present when a workspace becomes active are only
        // marked, never pinned.
        var sawEmpty = false
        repository.observeBrains(workspaceId).collect { brains ->
            val marked = workspaceId.value in settingsStore.get().autoPinnedFirstBrain
            // The mark is re-read from settings on every emission, so once it is written, later
            // lists do nothing.
            when (val step = decide(sawEmpty, brains, marked)) {
                Step.Nothing -> Unit
                Step.Mark -> mark(workspaceId)
                is Step.Pin -> {
                    // Mark FIRST, so later emissions of this list never pin again
                    // (which would undo an unpin).
                    mark(workspaceId)
                    // A failed pin is only logged; the mark is already written, so this workspace
                    // is never retried.
                    runCatching { repository.setPinned(step.brainId, pinned = true) }
                        .onSuccess { logger.info("first_brain_auto_pinned", "brainId" to step.brainId.value) }
                        .onFailure { logger.warn("first_brain_auto_pin_failed", "cause" to it::class.simpleName) }
                }
            }
            // Set only after deciding, so the empty emission itself yields Nothing and the next
            // non-empty list is the one seen as grown from nothing.
            if (brains.isEmpty()) sawEmpty = true
        }
    }

    private suspend fun mark(workspaceId: WorkspaceId) {
        settingsStore.update { it.copy(autoPinnedFirstBrain = it.autoPinnedFirstBrain + workspaceId.value) }
    }

    sealed interface Step {
        data object Nothing : Step

        data object Mark : Step

        data class Pin(val brainId: BrainId) : Step
    }

    companion object {
        /**
         * With two brains sharing the oldest createdAt, the one with the smaller id is pinned.
         */
        fun decide(
            sawEmpty: Boolean,
            brains: List<Brain>,
            marked: Boolean,
        ): Step = when {
            // Checked first, which also keeps minWith below from ever seeing an empty list.
            marked || brains.isEmpty() -> Step.Nothing
            // The list was empty and we were watching while it was: this grew from
            // nothing. If none of its brains is pinned yet, pin the oldest.
            sawEmpty && brains.none { it.isPinned } ->
                Step.Pin(brains.minWith(compareBy<Brain> { it.createdAt }.thenBy { it.id.value }).id)
            // Either the brains were there before we looked, or the user already
            // pinned one: only mark the workspace.
            else -> Step.Mark
        }
    }
}
