/*
 * Wraps a dismiss callback as a key handler that runs it when Escape is pressed.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PopoverKeyHandler(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only an Escape key-down is consumed; key-up events and all other keys return false so
        // they pass on unhandled.
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            onDismiss()
            return true
        }
        return false
    }
}
