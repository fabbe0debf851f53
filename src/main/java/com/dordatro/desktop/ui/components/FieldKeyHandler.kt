package com.dordatro.desktop.ui.components

import androidx.compose.ui.input.key.KeyEvent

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
