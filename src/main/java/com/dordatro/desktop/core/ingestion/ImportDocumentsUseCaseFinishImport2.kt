/*
 * Reports one document's current import stage by sending its display name, id and stage to the
 * producer's channel.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.Document
import kotlinx.coroutines.channels.ProducerScope

private suspend fun ProducerScope<ImportProgress>.sendStage(stage: ImportStage, document: Document) {
    // Send suspends while the channel's buffer is full, so the caller waits for the collector.
    send(ImportProgress(document.displayName, document.id, stage))
}
