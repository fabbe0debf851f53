/*
 * On disposal, unsets the AWT preferences handler by setting it to null, and skips this unless
 * supported is true and desktop is non-null.
 */
package com.dordatro.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Desktop

internal class MacSettingsHandlerDisposer(
    private val supported: Boolean,
    private val desktop: Desktop?,
) : DisposableEffectResult {
    override fun dispose() {
        if (supported) desktop?.setPreferencesHandler(null)
    }
}
