/*
 * Turns an upstream AppSettings flow into a flow of showInlineCitations flags by wrapping each
 * collector in AskViewModelSpecialMap6Collector.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.settings.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AskViewModelSpecialMap6Flow(
    private val upstream: Flow<AppSettings>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call collects upstream again.
        upstream.collect(AskViewModelSpecialMap6Collector(collector))
    }
}
