package com.dordatro.desktop.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

/**
 * Keyboard-navigation handler for the menu popup: Escape dismisses, Enter/Space picks the
 * active row if it is enabled, and other keys move the active row via [menuStep].
 */
internal class MenuKeyHandler(
    private val onDismiss: () -> Unit,
    private val items: List<MenuItem>,
    private val pick: (MenuItem) -> Unit,
    private val enabledRows: List<Int>,
    private val active: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts, so each press counts once; key-up returns false and passes on.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Escape -> {
                onDismiss()
                true
            }
            Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                // An out-of-range or disabled active row makes this a no-op, yet the key is still
                // consumed.
                items.getOrNull(active.intValue)?.takeIf { it.enabled }?.let(pick)
                true
            }
            else -> {
                val next = menuStep(event.key, active.intValue, enabledRows)
                if (next != null) active.intValue = next
                // When menuStep yields null, the active row stays put and the key is reported
                // unhandled.
                next != null
            }
        }
    }
}
