package com.dordatro.desktop.ui.components

import androidx.compose.ui.focus.FocusRequester

/*
 * Requests keyboard focus for the menu popup.
 */
internal fun requestMenuFocus(focus: FocusRequester) {
    // The requester must already be attached to a focusable node, or this request fails.
    focus.requestFocus()
}
