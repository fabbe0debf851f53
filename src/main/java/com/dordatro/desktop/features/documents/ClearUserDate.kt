package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.data.document.DocumentDateStore
import kotlinx.coroutines.flow.update

internal suspend fun DocumentsViewModel.runClearUserDate(
    store: DocumentDateStore,
    date: DocumentsDialogState.SetDate,
) {
    // A failed clear is not rethrown. It shows up only as the operationError flag, and the exception
    // is dropped.
    runCatching { store.clearUserDate(date.id) }
        .onFailure { local.update { it.copy(operationError = true) } }
}
