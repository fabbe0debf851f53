package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Flow] of stored settings to a [Flow] of [ChromeState].
 */
internal class AppShellViewModelSpecialFlow(private val source: Flow<AppSettings>) : Flow<ChromeState> {
    /**
     * Every settings emission yields one chrome state, even when only non-chrome settings changed.
     */
    override suspend fun collect(collector: FlowCollector<ChromeState>) {
        source.collect { value ->
            collector.emit(value.toChromeState())
        }
    }
}
