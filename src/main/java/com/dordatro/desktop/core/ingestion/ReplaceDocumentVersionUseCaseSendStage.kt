/*
 * Wraps a display name, document id and import stage in an ImportProgress and sends it into the
 * producer's channel.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.ids.DocumentId
import kotlinx.coroutines.channels.ProducerScope

/**
 * The send can suspend until the consumer makes room in the channel.
 */
internal suspend fun sendStage(
    scope: ProducerScope<ImportProgress>,
    displayName: String,
    documentId: DocumentId,
    stage: ImportStage,
) {
    // Only stage progress is reported here, never failures.
    scope.send(
        ImportProgress(
            displayName = displayName,
            documentId = documentId,
            stage = stage,
        ),
    )
}
