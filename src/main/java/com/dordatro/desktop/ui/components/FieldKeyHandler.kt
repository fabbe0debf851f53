package com.dordatro.desktop.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The [AppTextField] key handler: forwards each key event, together with the field's
 * single-line flag and its submit and cancel callbacks, to [handleFieldKeys].
 */
private class FieldKeyHandler(
    private val singleLine: Boolean,
    private val onSubmit: () -> Unit,
    private val onCancel: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Returns the result of handleFieldKeys unchanged; as a key handler, true marks the event
     * consumed.
     */
    override fun invoke(event: KeyEvent) = handleFieldKeys(event, singleLine, onSubmit, onCancel)
}

/** Enter submits (Shift+Enter is left to a multi-line field) and Escape cancels; other keys pass on. */
private fun handleFieldKeys(event: KeyEvent, singleLine: Boolean, onSubmit: () -> Unit, onCancel: () -> Unit): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    return when {
        event.key == Key.Enter && (singleLine || !event.isShiftPressed) -> { onSubmit(); true }
        event.key == Key.Escape -> { onCancel(); true }
        else -> false
    }
}
