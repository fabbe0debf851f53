package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

/**
 * On every [AppSettings] emission, maps to [ChromeState] via [toChromeState] and forwards to
 * [downstream].
 */
public class ChromeStateCollector(private val downstream: FlowCollector<ChromeState>) : FlowCollector<AppSettings> {
    /**
     * Every settings emission forwards exactly one ChromeState; nothing is deduplicated here.
     */
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.toChromeState())
    }
}
