package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.data.brain.BrainDeleter
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.domain.brain.BrainError
import com.dordatro.desktop.core.domain.brain.BrainException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.ContentState
import java.text.Collator
import java.time.Instant
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlin.comparisons.reverseOrder
import kotlin.comparisons.then
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the brain management screen of the active workspace: it observes
 * [workspaceSession]'s active workspace and works on the per-workspace repository that
 * [brainRepositoryFor] resolves. Every mutation outcome is mapped here to a plain [BrainUiError].
 */
class BrainViewModel(
    private val scope: CoroutineScope,
    internal val brainRepositoryFor: (WorkspaceId) -> BrainRepository,
    internal val documentRepositoryFor: (WorkspaceId) -> DocumentRepository,
    private val workspaceSession: WorkspaceSession,
    /** Invoked when a brain is opened, and with a newly created brain. */
    private val onBrainOpened: (BrainId) -> Unit,
    /** Invoked with the id of a brain that was just deleted. */
    private val onBrainDeleted: (BrainId) -> Unit,
    /**
     * The remembered sort order, loaded at start and saved on each change. Null runs without
     * persistence.
     */
    private val settingsStore: SettingsStore? = null,
    /**
     * Resolves the signed-in member's role for a brain of a workspace. Defaults to no role: the
     * member's own brain.
     */
    internal val brainRoleFor: suspend (WorkspaceId, BrainId) -> TeamBrainRole? = ::brainRoleFallback,
    /** Whether the key of a brain is being changed. Defaults to false. */
    internal val brainKeyChangingFor: suspend (WorkspaceId, BrainId) -> Boolean = { _, _ -> false },
    /**
     * Wholesale brain deletion. Null falls back to the repository's own delete.
     */
    private val brainDeleterFor: ((WorkspaceId) -> BrainDeleter)? = null,
    /** Receives announcement text ([Strings]). Defaults to no-op. */
    private val announce: (String) -> Unit = {},
) {
    // This holds only screen state that the repositories do not provide. Each change recombines
    // with the persisted list and sorts it again.
    internal val local = MutableStateFlow(LocalState())

    init {
        settingsStore?.let { store ->
            scope.launch {
                // Only the first stored value is read. A stored name that matches no
                // BrainSortOrder entry keeps the LAST_OPENED default.
                loadBrainSortOrder(store, this@BrainViewModel)
            }
        }
    }

    /** The brain list of the active workspace with its per-brain holdings (null while unknown). */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val persistedState: Flow<Pair<List<BrainListItem>, Map<BrainId, BrainDocumentCounts>?>> =
        workspaceSession.activeWorkspace.flatMapLatest { workspace ->
            // The role and key-change lookups run again for every brain on every list emission.
            flow { collectBrains(this, workspace) }
        }

    val uiState: StateFlow<BrainUiState> = persistedState
        .combine(local) { persisted, local ->
            val (brains, holdings) = persisted
            // Counts join by id, never by the mutable name; they stay null until known.
            val brainItems = brains.map { brain ->
                brain.copy(holdings = holdings?.let { counts -> counts[brain.id] ?: BrainDocumentCounts(0, 0) })
            }
            BrainUiState(
                sorted(brainItems, local.sortOrder),
                local.sortOrder,
                holdings?.let { counts -> brains.sumOf { counts[it.id]?.total ?: 0 } },
                holdings?.let { counts -> brains.sumOf { counts[it.id]?.unreadable ?: 0 } } ?: 0,
                local.dialog,
                local.inProgress,
                local.error,
                if (brains.isEmpty()) ContentState.Empty else ContentState.Loaded,
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, BrainUiState())

    fun onAction(action: BrainAction) {
        when (action) {
            BrainAction.NewBrainClicked -> local.update {
                it.copy(
                    dialog = BrainDialogState.Create,
                )
            }
            is BrainAction.SortOrderChosen -> {
                local.update { it.copy(sortOrder = action.order) }
                // The enum name is what gets stored, so renaming an entry makes older saved values
                // fall back to the default.
                scope.launch { settingsStore?.update { it.copy(brainSortOrder = action.order.name) } }
            }
            is BrainAction.BrainOpened -> onBrainOpened(action.id)
            is BrainAction.CreateConfirmed -> runOperation {
                // The workspace id is read when the coroutine runs, not when the action was
                // dispatched.
                val created = repository().createBrain(workspaceSession.activeWorkspace.value.id, action.name)
                // Land the user in the new brain's view.
                onBrainOpened(created.id)
            }
            is BrainAction.RenameClicked -> withBrain(action.id) { brain ->
                local.update {
                    it.copy(
                        dialog = BrainDialogState.Rename(brain.id, brain.name),
                    )
                }
            }
            is BrainAction.RenameConfirmed -> runOperation {
                repository().renameBrain(action.id, action.name)
            }
            is BrainAction.SetPinned -> runOperation {
                repository().setPinned(action.id, action.pinned)
            }
            is BrainAction.DeleteClicked -> withBrain(action.id) { brain ->
                local.update { it.copy(dialog = BrainDialogState.ConfirmDelete(brain.id, brain.name, brain.holdings?.total)) }
            }
            is BrainAction.DeleteConfirmed -> {
                // The deleted brain's name is captured before the dialog clears, for the announcement.
                val deletedName = (local.value.dialog as? BrainDialogState.ConfirmDelete)?.name
                runOperation {
                    val workspaceId = workspaceSession.activeWorkspace.value.id
                    // The deleter handles the deletion when present; otherwise the repository deletes the brain.
                    brainDeleterFor?.invoke(workspaceId)?.delete(action.id) ?: repository().deleteBrain(action.id)
                    // This runs, along with the announcement, only after the delete returns. A
                    // BrainException skips both and keeps the confirm dialog open.
                    onBrainDeleted(action.id)
                    if (deletedName != null) announce(Strings.brainDeleted(deletedName))
                }
            }
            // Dismissing does not cancel a running operation. If that operation succeeds, it
            // clears the dialog again.
            BrainAction.DialogDismissed -> local.update {
                it.copy(
                    dialog = null,
                    error = null,
                )
            }
            BrainAction.ErrorDismissed -> local.update { it.copy(error = null) }
        }
    }

    /** Brain repository for the active workspace. */
    private fun repository(): BrainRepository = brainRepositoryFor(workspaceSession.activeWorkspace.value.id)

    /**
     * Runs a mutation unless one is already in flight: a success clears the dialog and the
     * in-flight flag; a failure keeps the dialog open and surfaces a [BrainUiError].
     */
    private fun runOperation(block: suspend () -> Unit) {
        // A mutation requested while another is in flight is dropped, not queued.
        if (local.value.inProgress) return
        local.update { it.copy(inProgress = true, error = null) }
        scope.launch {
            try {
                block()
                local.update { it.copy(dialog = null, inProgress = false) }
            } catch (cause: BrainException) {
                // The dialog stays open on failure so the user can correct the input and confirm
                // again.
                local.update { it.copy(inProgress = false, error = cause.error.toUiError()) }
            }
        }
    }

    private fun withBrain(id: BrainId, action: (BrainListItem) -> Unit) {
        // An id missing from the current list, for example one just deleted, is ignored without
        // error.
        uiState.value.brains.firstOrNull { it.id == id }?.let(action)
    }

    internal data class LocalState(
        val dialog: BrainDialogState? = null,
        val inProgress: Boolean = false,
        val error: BrainUiError? = null,
        val sortOrder: BrainSortOrder = BrainSortOrder.LAST_OPENED,
    )

    /** Display order: pinned brains first, then by the selected [order]. */
    private fun sorted(items: List<BrainListItem>, order: BrainSortOrder): List<BrainListItem> {
        val byRecency = compareBy<BrainListItem, Instant?>(nullsLast(reverseOrder())) { it.lastOpenedAt }
        val byName = Comparator<BrainListItem> { a, b -> nameCollator.compare(a.name, b.name) }
        val byRecent = compareByDescending<BrainListItem, Instant>(naturalOrder()) { it.createdAt }
        val primary = when (order) {
            BrainSortOrder.LAST_OPENED -> byRecency
            BrainSortOrder.NAME -> byName
            BrainSortOrder.ADDED -> byRecent
        }
        /**
         * The plain String tie-break gives a fixed order when the collator treats two names as
         * equal, such as "notes" and "Notes".
         */
        return items.sortedWith(
            compareByDescending<BrainListItem> { it.isPinned }
                .then(primary)
                .thenBy { it.name },
        )
    }

    /** Name order for the current locale that ignores case differences. */
    private val nameCollator: Collator = Collator.getInstance().apply { strength = Collator.SECONDARY }

    /** Maps a domain error to the plain error the View shows. */
    internal fun BrainError.toUiError(): BrainUiError = when (this) {
        is BrainError.InvalidName -> BrainUiError.InvalidName(reason)
        BrainError.PinLimitReached -> BrainUiError.PinLimitReached
        is BrainError.NotFound, BrainError.PersistenceFailure -> BrainUiError.OperationFailed
        BrainError.TeamOwnerOnly -> BrainUiError.TeamOwnerOnly
    }
}
