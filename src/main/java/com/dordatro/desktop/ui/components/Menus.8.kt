package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroColors

/** Inner padding of a pop-over panel. */
private val MENU_PADDING = 6.dp

/** Room kept clear around a pop-over for its shadow. */
private val MENU_SHADOW_ROOM = 14.dp

/** How far a pop-over rises into place as it opens. */
private val OPEN_RISE = 4.dp

private fun menuPopupItemClick(
    onDismiss: () -> Unit,
    item: MenuItem,
) {
    // The popup is dismissed before the item's action runs.
    onDismiss()
    item.onClick()
}

/**
 * Content of the menu popup: fades in (and rises, unless motion is reduced), takes key
 * focus when it opens and lays out the menu body.
 */
@Composable
private fun menuPopupContent(
    shown: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    colors: DordatroColors,
    onDismiss: () -> Unit,
    items: List<MenuItem>,
    pick: (MenuItem) -> Unit,
    enabledRows: List<MenuItem>,
    focus: FocusRequester,
    active: MutableIntState,
    footer: List<MenuItem>?,
) {
    LaunchedEffect(Unit) { menuFocusOnOpen(focus) }

    Column(
        Modifier
            .padding(MENU_SHADOW_ROOM)
            .graphicsLayer {
                alpha = shown.value
                if (!reduceMotion) {
                    // A shown value of 0.5 puts the panel 2dp below its place.
                    translationY = (1f - shown.value) * OPEN_RISE.toPx()
                }
            }.menuCard(colors.surfaceCard, colors.hairline).padding(MENU_PADDING)
            .onPreviewKeyEvent(
                menuPopupKeyHandler(onDismiss, items, pick, enabledRows, active),
            ).focusRequester(focus)
            .focusable(),
    ) {
        MenuBody(items, footer, active.intValue, { active.intValue = it }, pick)
    }
}

private fun menuBodyHover(
    onActive: (Int) -> Unit,
    index: Int,
    active: Int,
    hovered: Boolean,
) {
    if (hovered) {
        onActive(index)
    } else if (active == index) {
        // A row's exit clears the highlight only while that row holds it, so the next row's entry
        // is not undone.
        onActive(-1)
    }
}

private fun SemanticsPropertyReceiver.menuRowSemantics(item: MenuItem) {
    // Checked items are announced as selected.
    selected = item.checked
}

private fun menuFocusOnOpen(focus: FocusRequester) {
    // requestFocus throws when the requester is not yet attached; then the menu opens without key
    // focus.
    runCatching { focus.requestFocus() }
}

private fun menuPopupKeyHandler(
    onDismiss: () -> Unit,
    items: List<MenuItem>,
    pick: (MenuItem) -> Unit,
    enabledRows: List<MenuItem>,
    active: MutableIntState,
): (KeyEvent) -> Boolean =
    { event ->
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.Escape -> {
                    onDismiss()
                    true
                }

                Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                    // With no active row (-1), nothing is picked, but the key is still consumed.
                    active.intValue.let { picked -> items.getOrNull(picked)?.let(pick) }
                    true
                }

                Key.DirectionDown -> {
                    // Move to the next enabled row, wrapping to the first.
                    if (enabledRows.isNotEmpty()) {
                        // With no active row, or an active row that is disabled, the search gives
                        // -1, so the step lands on the first enabled row. With 3 enabled rows and
                        // row 2 active, (2 + 1) % 3 = 0 wraps to the first.
                        val row = enabledRows.indexOf(items.getOrNull(active.intValue))
                        active.intValue = items.indexOf(enabledRows[(row + 1) % enabledRows.size])
                    }
                    true
                }

                Key.DirectionUp -> {
                    // Move to the previous enabled row, wrapping to the last.
                    if (enabledRows.isNotEmpty()) {
                        val row = enabledRows.indexOf(items.getOrNull(active.intValue))
                        // With no matching row (-1) or the first row (0), this wraps to the last
                        // enabled row.
                        active.intValue = items.indexOf(enabledRows[if (row <= 0) enabledRows.lastIndex else row - 1])
                    }
                    true
                }

                else -> {
                    // Other keys, and key-up events below, pass on to other handlers.
                    false
                }
            }
        } else {
            false
        }
    }
