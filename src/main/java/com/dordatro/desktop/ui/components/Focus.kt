package com.dordatro.desktop.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager

import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The gold ring that appears only when the keyboard is the current input mode.
 */
@Composable
fun Modifier.focusRingBorder(shape: Shape = DordatroShapes.control): Modifier =
    if (keyboardInUse()) {
        border(DordatroSizes.focusRing, DordatroTheme.colors.gold, shape)
    } else {
        // Pointer input leaves the chain untouched.
        this
    }

/**
 * Whether the input-mode manager reports the keyboard as the current input mode.
 */
@Composable
fun keyboardInUse(): Boolean =
    LocalInputModeManager.current.inputMode == InputMode.Keyboard

/**
 * Dismisses a transient surface on Escape. It focuses the surface itself as it opens, so the
 * first keypress reaches it even when a pointer opened it, and dismisses on key-down only.
 */
@Composable
fun Modifier.escapeDismisses(onDismiss: () -> Unit): Modifier {
    // Remembered so recomposition keeps one requester, which keeps the LaunchedEffect key stable
    // and the focus request single.
    val focus = remember { FocusRequester() }
    // Take focus once when the surface is first composed.
    LaunchedEffect(focus) { focus.requestFocus() }
    // focusRequester comes before focusable so the request reaches this node's own focus target
    // rather than a child's.
    return focusRequester(focus)
        .focusable()
        .onKeyEvent { event ->
            val escape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
            // Returning true consumes only Escape key-down, so parents never see it; every other
            // key and key-up passes through unhandled.
            if (escape) onDismiss()
            escape
        }
}
