package com.dordatro.desktop.core.ingestion

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Imports every source in its own coroutine, reporting each as queued before it waits for a slot.
 */
internal fun ImportDocumentsUseCase.importSourcesFlow(
    scope: ProducerScope<ImportProgress>,
    sources: List<ImportSource>,
    brainId: String,
) {
    // Cap how many files import at a time; the rest wait on the semaphore.
    val slots = Semaphore(2)
    for (source in sources) {
        // One coroutine per source, all launched at once, so progress for different sources can
        // arrive in any order.
        scope.launch {
            // Queued is sent before taking a permit, so every source reports at once even while
            // two others hold the slots.
            scope.send(ImportProgress(source.displayName, documentId = null, stage = ImportStage.Queued))
            slots.withPermit {
                importOne(scope, brainId, source)
            }
        }
    }
}
