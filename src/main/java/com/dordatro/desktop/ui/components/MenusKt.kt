package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroSizes

/**
 * Menu rows, each with an optional leading divider and section label, followed by
 * the footer items laid out as equal-width buttons in one row.
 */
@Composable
private fun MenuBody(
    items: List<MenuItem>,
    footer: List<MenuItem>,
    active: Int,
    onActive: (Int) -> Unit,
    pick: (MenuItem) -> Unit,
) {
    // The first row never gets a divider, so no line is drawn along the card's top edge.
    items.forEachIndexed { i, item ->
        if (item.leadingDivider && i > 0) MenuDivider()
        item.section?.let { MenuSection(it) }
        // On hover exit, active is cleared only if it still points at this row, so a newer hover
        // on another row is not undone.
        MenuRow(
            item = item,
            active = active == i,
            onHover = { if (it) onActive(i) else if (active == i) onActive(-1) },
            onClick = { pick(item) },
        )
    }

    if (footer.isNotEmpty()) {
        MenuDivider()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            footer.forEach { item ->
                MenuFootButton(item = item, modifier = Modifier.weight(1f)) { pick(item) }
            }
        }
    }
}

/* ── Keyboard driving ────────────────────────────────────────────────── */

/**
 * Given the current [active] row index and the ↑/↓ key pressed, returns the
 * next enabled row index (wrapping at the ends, or -1 when no row is enabled),
 * or `null` for any other key.
 *
 * @param enabledRows indices of rows that are currently selectable.
 */
fun menuStep(key: Key, active: Int, enabledRows: List<Int>): Int? = when (key) {
    // This assumes enabledRows is in ascending order. With [0, 2, 5], Down from 5 wraps to 0, and
    // Down from -1 gives 0. An empty list gives -1.
    Key.DirectionDown -> enabledRows.firstOrNull { it > active } ?: enabledRows.firstOrNull() ?: -1
    // With nothing active (-1), every row passes the test, so Up lands on the last enabled row.
    // With enabledRows [0, 2, 5] and active 2, Up gives 0. With active 0, Up wraps to 5.
    Key.DirectionUp   -> enabledRows.lastOrNull { it < active || active < 0 } ?: enabledRows.lastOrNull() ?: -1
    else              -> null
}

/**
 * Card chrome: drop shadow, rounded clip, paper background and hairline border.
 * The width stays between [MENU_MIN_WIDTH] and [MENU_MAX_WIDTH] and otherwise
 * follows the intrinsic maximum width of the content.
 */
private fun Modifier.menuCard(paper: Color, ink: Color): Modifier {
    val shadow = Color(0x29_000000)
    // The shadow is applied before the clip, so the clip does not cut it off.
    return this
        .cssShadow(shadow, 10.dp, 28.dp, (-4).dp, MENU_CORNER)
        .clip(RoundedCornerShape(MENU_CORNER))
        .background(paper)
        .border(DordatroSizes.hairline, ink, RoundedCornerShape(MENU_CORNER))
        .widthIn(min = MENU_MIN_WIDTH, max = MENU_MAX_WIDTH)
        .width(IntrinsicSize.Max)
}
