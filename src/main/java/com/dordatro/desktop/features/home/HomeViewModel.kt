/*
 * Turns the active workspace's brains, per-brain document counts and settings into one HomeUiState
 * stream, and records dismissed attention items into settings. Each workspace switch makes
 * flatMapLatest cancel the previous combine and start one on that workspace's repositories.
 * stateIn with SharingStarted.Eagerly starts at once in the given scope and keeps running without
 * collectors. openAttention writes dismissedAttention through preferences.update, and the combine
 * reads that map back from preferences.settings.
 */
package com.dordatro.desktop.features.home

import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.observeDocumentCountsByBrainOrUnknown
import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.components.ContentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Home of the active workspace: its name, the brains to continue working in (pinned first, then
 * the most recently opened), the library totals and the brains whose unreadable documents need
 * attention. An attention item the user has dealt with stays hidden until more of that brain's
 * documents fail; the count it was dealt with at is kept in [SettingsStore].
 */
class HomeViewModel(
    private val scope: CoroutineScope,
    private val repository: (WorkspaceId) -> BrainRepository,
    private val documentRepository: (WorkspaceId) -> DocumentRepository,
    private val session: WorkspaceSession,
    private val preferences: SettingsStore,
) {
    /**
     * combine emits only after all three sources have emitted once. Until then, and after a
     * workspace switch until the new sources emit, uiState keeps its last value, starting from
     * HomeUiState().
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val uiState: StateFlow<HomeUiState> = session.activeWorkspace
        .flatMapLatest { workspace ->
            combine(
                repository(workspace.id).observeBrains(workspace.id),
                documentRepository(workspace.id).observeDocumentCountsByBrainOrUnknown(),
                preferences.settings,
            ) { brains, counts, settings ->
                val cards = brains.sortedWith(CONTINUE_ORDER).map { brain ->
                    HomeBrainCard(
                        id = brain.id,
                        name = brain.name,
                        isPinned = brain.isPinned,
                        holdings = counts?.let { it[brain.id] ?: NO_DOCUMENTS },
                        lastOpenedAt = brain.lastOpenedAt,
                    )
                }
                // A known map with no entry for a brain gives that card NO_DOCUMENTS, while an
                // unknown map leaves holdings null. With unknown counts, unreadableTotal falls to
                // 0 and no card needs attention.
                HomeUiState(
                    workspaceName = workspace.displayName,
                    continueWorking = cards,
                    brainTotal = brains.size,
                    // Null until the counts are known, so an unknown library never reads as empty.
                    documentTotal = counts?.let { known -> brains.sumOf { known[it.id]?.total ?: 0 } },
                    unreadableTotal = counts?.let { known -> brains.sumOf { known[it.id]?.unreadable ?: 0 } } ?: 0,
                    needsAttention = cards.mapNotNull { card ->
                        val unreadable = card.holdings?.unreadable ?: 0
                        // Shown only while more documents are unreadable than when it was last dealt with.
                        if (unreadable > (settings.dismissedAttention[card.id.value] ?: 0)) {
                            // Example: dismissed at 3 with 5 unreadable now, 5 > 3, so the item
                            // shows with 5; back at 3 it stays hidden. A brain never dismissed
                            // compares against 0, so one unreadable document is enough to show it.
                            HomeAttention(card.id, card.name, unreadable)
                        } else {
                            null
                        }
                    },
                    content = if (brains.isEmpty()) ContentState.Empty else ContentState.Loaded,
                )
            }
        }
        .stateIn(scope, SharingStarted.Eagerly, HomeUiState())

    /**
     * The user has dealt with [attention] (reviewed or closed it): its banner stays hidden until
     * the brain has more unreadable documents than it has now.
     */
    fun openAttention(attention: HomeAttention) {
        // Launched in scope, so the call returns at once. Adding the pair replaces any count
        // already stored under that brain id, so the latest dismissal wins.
        scope.launch {
            preferences.update { settings ->
                settings.copy(dismissedAttention = settings.dismissedAttention + (attention.id.value to attention.unreadable))
            }
        }
    }

    private companion object {
        val NO_DOCUMENTS = BrainDocumentCounts(0, 0)

        /** Pinned brains first, then the most recently opened; never-opened brains last, newest first. */
        val CONTINUE_ORDER: Comparator<Brain> = compareByDescending<Brain> { it.isPinned }
            .thenByDescending { it.lastOpenedAt }
            .thenByDescending { it.createdAt }
    }
}
