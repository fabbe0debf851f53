package com.dordatro.desktop.core.ingestion

import kotlinx.coroutines.channels.ProducerScope

private suspend fun sendStage(
    scope: ProducerScope<ImportProgress>,
    displayName: String,
    documentId: String,
    stage: ImportStage,
) {
    // errorMessage is always null here, so this only reports stage progress, never failures.
    scope.send(
        ImportProgress(
            displayName = displayName,
            documentId = documentId,
            stage = stage,
            errorMessage = null,
        ),
    )
}
