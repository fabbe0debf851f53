package com.dordatro.desktop.core.ingestion

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Forwards every progress emission to the enclosing producer scope. */
private class ImportDocumentsUseCaseImportOne2<T>(private val scope: ProducerScope<ImportProgress>) : FlowCollector<ImportProgress> {
    /**
     * send suspends when the buffer is full, so upstream emitters wait too.
     */
    override suspend fun emit(value: ImportProgress) {
        scope.send(value)
    }
}
