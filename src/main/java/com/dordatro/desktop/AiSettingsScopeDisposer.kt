package com.dordatro.desktop

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** Cancels the AI settings scope when it leaves composition. */
internal class AiSettingsScopeDisposer(
    private val aiSettingsScope: CoroutineScope,
) : DisposableEffectResult {
    /**
     * Cancels every coroutine still running in the scope; later launches start cancelled.
     */
    override fun dispose() = aiSettingsScope.cancel()
}
