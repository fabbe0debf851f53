package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.pii.ProtectedNamesService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** State holder for the protected-names panel. */
class ProtectedNamesViewModel(private val scope: CoroutineScope,
                                       private val brainId: BrainId,
                                       private val service: ProtectedNamesService) {

  /**
   * Single source of UI state; every write uses update, so writes from concurrent coroutines each
   * apply to the latest value.
   */
  private val state = MutableStateFlow(ProtectedNamesUiState())
  val uiState: StateFlow<ProtectedNamesUiState> = state.asStateFlow()

  init {
    // The first load runs asynchronously, so uiState shows the default names list until reload
    // completes.
    scope.launch { reload() }
  }

  fun onAction(action: ProtectedNamesAction) {
    when (action) {
      is ProtectedNamesAction.DraftTermChanged -> state.update { it.copy(draftTerm = action.value) }
      is ProtectedNamesAction.DraftCategoryChanged -> state.update { it.copy(draftCategory = action.category) }
      ProtectedNamesAction.AddClicked -> runOperation {
        // The draft is read when the launched block actually runs, not at the moment of the click.
        val snapshot = state.value
        val entry = service.add(brainId, snapshot.draftTerm, snapshot.draftCategory)
        // The typed term is cleared only when add returns an entry; a null result leaves the draft
        // for the user to edit.
        if (entry != null) state.update { current -> current.copy(draftTerm = "") }
      }
      is ProtectedNamesAction.RemoveClicked -> runOperation { service.remove(action.id) }
      ProtectedNamesAction.ErrorDismissed -> state.update { it.copy(operationError = false) }
    }
  }

  /**
   * Runs a mutating operation and then refreshes the list. A [DocumentException]
   * sets the error flag instead of propagating. Re-entrant actions while an
   * operation is in progress are dropped rather than queued.
   */
  private fun runOperation(block: suspend () -> Unit) {
    if (state.value.inProgress) return
    // The flag is set synchronously before launching, so a second click that arrives before the
    // coroutine starts is already dropped; any earlier error is hidden here.
    state.update { it.copy(inProgress = true, operationError = false) }
    scope.launch {
      try {
        block()
        // A reload failure is handled inside reload and sets operationError, so execution still
        // reaches the next line and inProgress is cleared.
        reload()
        state.update { it.copy(inProgress = false) }
      } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown so that scope cancellation is not swallowed as an ordinary failure.
        throw e
      } catch (_: DocumentException) {
        state.update { it.copy(inProgress = false, operationError = true) }
      }
    }
  }

  private suspend fun reload() {
    try {
      val items = service.entries(brainId).map { ProtectedNameItem(it.id, it.term, it.category) }
      state.update { it.copy(names = items) }
    } catch (_: DocumentException) {
      // The previously shown names stay in place; only the error flag changes.
      state.update { it.copy(operationError = true) }
    }
  }
}
