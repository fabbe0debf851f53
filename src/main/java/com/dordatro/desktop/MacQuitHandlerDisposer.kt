/*
 * On disposal, clears the AWT quit handler by setting it to null, but only when supported is true
 * and a Desktop is given.
 */
package com.dordatro.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Desktop

internal class MacQuitHandlerDisposer(
    private val supported: Boolean,
    private val desktop: Desktop?,
) : DisposableEffectResult {
    override fun dispose() {
        if (supported) desktop?.setQuitHandler(null)
    }
}
