/*
 * Flow collector that discards every import progress value, so a progress flow can be collected
 * without reacting to it.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.ingestion.ImportProgress
import kotlinx.coroutines.flow.FlowCollector

object ImportProgressIgnorer : FlowCollector<ImportProgress> {
    override suspend fun emit(value: ImportProgress) = Unit
}
