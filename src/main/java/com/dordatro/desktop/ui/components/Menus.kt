package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Menu geometry ─────────────────────────────────────────────────────────────
private val MENU_CORNER = 14.dp
private val MENU_PADDING = 6.dp
private val MENU_MIN_WIDTH = 180.dp
private val MENU_MAX_WIDTH = 340.dp
private val MENU_GAP = 4.dp          // sits just under the button
private val MENU_MARGIN = 8.dp       // keep clear of the window edge
// Room kept free around the card inside the popup window, so its soft shadow fades
// toward transparent instead of being cut off at the window edge.
private val MENU_SHADOW_ROOM = 16.dp

private val ROW_HEIGHT = 32.dp
private val ROW_HEIGHT_TWO_LINES = 44.dp
private val ROW_CORNER = 9.dp
private val ROW_PADDING = 10.dp
private val ROW_ICON = 15.dp
private val TILE = 28.dp
private val TILE_CORNER = 8.dp
private val FOOT_HEIGHT = 30.dp

// The "rise & fade" open motion: a short fade, and a small lift up into place
private val OPEN_RISE = 4.dp
private const val OPEN_MILLIS = 180
private const val FADE_ONLY_MILLIS = 120  // when reduced motion asks for fade/none

// Disabled rows fade to a lower alpha, like everything else that can't be used
private const val DISABLED_ALPHA = 0.42f

// Menu shadow colour (ARGB)
private const val MENU_SHADOW = 0x29000000

// ── Pull down: AppButton + dropdown ───────────────────────────────────────────

/**
 * A "Pull Down menu": an [AppButton] labelled with a trailing "▾" and an [AppMenu] hung
 * beneath it that opens when the button is clicked.
 */
@Composable
fun PullDownButton(
    label: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    style: ButtonStyle? = ButtonStyle.Secondary,
    enabled: Boolean = true,
) {
    // Open state lives only in this composition: it starts closed and is forgotten if the button
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // Clicking only ever opens the menu. A click while it is already open sets true again
        // rather than toggling, so closing depends on the dismiss callback below.
        AppButton(
            text = "$label ▾",
            onClick = { expanded = true },
            style = style,
            enabled = enabled,
        )
        // The dismiss callback is the only path that sets expanded back to false. The menu shares
        // this Box with the button it hangs from.
        AppMenu(expanded, { expanded = false }, items)
    }
}
