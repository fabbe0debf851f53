package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.data.document.DocumentDateStore
import com.dordatro.desktop.core.domain.document.DateValue
import kotlinx.coroutines.flow.update

internal suspend fun DocumentsViewModel.runSaveUserDate(
    store: DocumentDateStore,
    date: DocumentsDialogState.SetDate,
    value: DateValue,
) {
    // A failed save is not rethrown. It sets operationError, the same flag the clear path sets, and
    // the exception is discarded.
    runCatching { store.setUserDate(date.id, value) }
        .onFailure { local.update { it.copy(operationError = true) } }
}
