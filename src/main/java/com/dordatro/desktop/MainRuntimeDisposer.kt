package com.dordatro.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.ReportingComponents

/** Tears down the app runtime and (optional) reporting on dispose. */
internal class MainRuntimeDisposer(
    private val runtime: AppRuntime,
    private val reporting: ReportingComponents?,
) : DisposableEffectResult {
    override fun dispose() {
        // The runtime is shut down first, so reporting stays up until the runtime has finished.
        runtime.shutdown()
        reporting?.shutdown()
    }
}
