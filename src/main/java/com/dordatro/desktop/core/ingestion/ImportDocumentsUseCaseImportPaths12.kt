package com.dordatro.desktop.core.ingestion

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Forwards every progress emission to the enclosing producer scope. */
private class ImportDocumentsUseCaseImportPaths12<T>(private val scope: ProducerScope<ImportProgress>) : FlowCollector<ImportProgress> {
    /**
     * Emits wait whenever send suspends on a full buffer, applying backpressure.
     */
    override suspend fun emit(value: ImportProgress) {
        scope.send(value)
    }
}
