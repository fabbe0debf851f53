package com.dordatro.desktop.ui.components

import androidx.compose.ui.focus.FocusRequester

/** Requests focus for a text field. */
internal suspend fun requestFocusOnStart(focusRequester: FocusRequester) {
    // The requester must already be attached to a field's focus modifier.
    focusRequester.requestFocus()
}
