/*
 * Maps each AppSettings value emitted upstream to its showInlineCitations flag.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.settings.AppSettings

import kotlinx.coroutines.flow.FlowCollector

class AskViewModelSpecialMap6Collector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        val transform = { settings: AppSettings -> settings.showInlineCitations }
        // Emits once per settings value, so the same flag repeats when other settings change.
        downstream.emit(transform(value))
    }
}
