package com.dordatro.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.shell.WindowForeground

/** Clears the window foreground when the window leaves composition. */
internal class MainWindowForegroundDisposer(
    private val runtime: AppRuntime,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when the runtime has no dependencies, because of the safe call.
        runtime.dependencies?.setWindowForeground(WindowForeground.None)
    }
}
