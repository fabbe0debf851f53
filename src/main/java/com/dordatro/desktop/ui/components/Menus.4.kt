package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

@Composable
fun MenuPopup(
    point: IntOffset?,
    onDismiss: () -> Unit,
    items: List<MenuItem>,
    footer: List<MenuItem> = emptyList(),
) {
    val colors = DordatroTheme.colors
    val density = LocalDensity.current
    // Pixel sizes are rebuilt only when the anchor or the density changes.
    val position = remember(point, density) {
        MenuPosition(
            anchorPx = point,
            gapPx = with(density) { MENU_GAP.roundToPx() },
            marginPx = with(density) { MENU_MARGIN.roundToPx() },
            shadowRoomPx = with(density) { MENU_SHADOW_ROOM.roundToPx() },
        )
    }

    // Keyboard-highlighted row. Starts unhighlighted (-1), so Enter does nothing until the
    // arrow keys have picked a row.
    val highlighted = remember { mutableIntStateOf(-1) }
    // Only enabled rows of items are listed, so keyboard navigation never lands on a disabled row
    // or on any footer row.
    val selectableIndices = items.indices.filter { items[it].enabled }
    val act: (MenuItem) -> Unit = remember(onDismiss) {
        { item ->
            if (item.enabled) onDismiss()
            item.onClick()
        }
    }

    val focusRequester = remember { FocusRequester() }

    val reduceMotion = LocalReduceMotion.current
    val entrance = remember { Animatable(0f) }
    // This runs once per popup. reduceMotion is read when it starts (120 ms instead of 180 ms), so
    // a later change does not restart the fade.
    LaunchedEffect(Unit) {
        entrance.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = if (reduceMotion) 120 else 180,
                easing = DordatroMotion.settle,
            ),
        )
    }

    Popup(
        popupPositionProvider = position,
        properties = PopupProperties(focusable = true),
        onDismissRequest = onDismiss,
    ) {
        // Outline shared by the tray's clip, shadow and ring.
        val trayShape = DordatroTheme.squircle
        // The outer padding sits outside the tray's clip and background, matching the shadowRoomPx
        // given to MenuPosition.
        Column(
            modifier = Modifier
                .padding(MENU_SHADOW_ROOM)
                .alpha(entrance.value)
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Arrow and Enter keys are consumed even when they change nothing. Other keys,
                    // and every key-up, pass on.
                    when (event.key) {
                        Key.Escape -> { onDismiss(); true }
                        Key.DirectionDown -> {
                            // First press highlights the first selectable row; after that, step
                            // each highlight to the next selectable one, wrapping.
                            if (selectableIndices.isNotEmpty()) {
                                // Down steps to the next enabled row after the highlight,
                                // wrapping. With enabled rows [0, 2, 5], -1 goes to 0, 2 goes to
                                // 5, and 5 wraps to 0.
                                highlighted.intValue = selectableIndices.firstOrNull { it > highlighted.intValue }
                                    ?: selectableIndices.first()
                            }
                            true
                        }
                        Key.DirectionUp -> {
                            if (selectableIndices.isNotEmpty()) {
                                // Up from the start (-1) finds no smaller index, so the first
                                // press highlights the last enabled row. From 0 it wraps to 5.
                                highlighted.intValue = selectableIndices.lastOrNull { it < highlighted.intValue }
                                    ?: selectableIndices.last()
                            }
                            true
                        }
                        // Act only on an explicit highlight — Enter with nothing selected is a
                        // no-op rather than firing the first (not-visibly-highlighted) row.
                        Key.Enter, Key.NumPadEnter -> {
                            // The highlight indexes items only. getOrNull turns the initial -1
                            // into null, so Enter does nothing until a row is picked.
                            items.getOrNull(highlighted.intValue)?.let(act)
                            true
                        }
                        else -> false
                    }
                }
                .clip(trayShape)
                .shadow(DordatroTheme.shadowSm, trayShape)
                .background(colors.bgCard)
                .ring(1.dp, colors.borderStrong, trayShape)
                .width(MENU_WIDTH)
                .padding(vertical = 4.dp),
        ) {
            items.forEachIndexed { index, item ->
                MenuRow(
                    item = item,
                    // A disabled row is never shown as highlighted.
                    selected = index == highlighted.intValue && item.enabled,
                    onClick = { act(item) },
                )
            }
            // Pinned footer, separated from the list above by a 1dp rule.
            if (footer.isNotEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.border))
                // Footer rows are reachable by pointer only, since they are never in
                // selectableIndices or highlighted.
                footer.forEach { item ->
                    MenuRow(item = item, selected = false, onClick = { act(item) })
                }
            }
        }

        // Take focus once the popup is placed so arrow-key / Enter / Escape navigation works
        // without a click.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
}
