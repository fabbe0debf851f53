package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * One row in a page's list of files: name + kind, then "size · modified", then an optional
 * note and status. Hover-tinted; clicking the row (when [onClick] is set) runs [onClick].
 * When [menu] is set, the row sits in a context-menu area and an app-themed dropdown
 * shows [menu]'s items.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PageFileRow(
    name: String,
    kind: String,
    size: String,
    whenText: String,
    modifier: Modifier = Modifier,
    failed: Boolean = false,
    note: String? = null,
    status: (@Composable () -> Unit)? = null,
    menu: (() -> List<MenuItem>)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = DordatroTheme.colors
    // One interaction source feeds hoverable and focusable, so the hover tint and the focus border
    // both read from it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Keyboard focus; draws the accent border on clickable rows.
    val focused by interaction.collectIsFocusedAsState()
    // The same shape is used for clip and border, so the focus outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // The app-themed dropdown menu is open for this row.
    var menuOpen by remember { mutableStateOf(false) }
    // Background only shifts on hover.
    val bg by animateColorAsState(
        if (hovered) c.surfaceCard else Color.Transparent,
        animationSpec = snap(),
        label = "frow",
    )
    // The row itself — shared by the plain and right-click-menu paths.
    val rowContent: @Composable () -> Unit = {
        Row(
            modifier = modifier
                .clip(shape)
                .background(bg)
                .hoverable(interaction)
                // Keyboard reachability: the row is always focusable; with an
                // [onClick] it activates on Enter/Space.
                .focusable(interactionSource = interaction)
                .then(
                    if (onClick != null)
                        Modifier
                            .onClick(onClick = onClick)
                            .onKeyEvent {
                                // Only KeyDown activates the row. Returning true consumes the key,
                                // so Enter or Space is not passed on to anything else.
                                if (it.type == KeyEventType.KeyDown &&
                                    (it.key == Key.Enter || it.key == Key.Spacebar)
                                ) {
                                    onClick(); true
                                } else false
                            }
                    else Modifier,
                )
                .border(1.dp, if (focused && onClick != null) c.accentSky else Color.Transparent, shape)
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) {
                    // Failed rows leave out the modified time. For name "a.pdf", kind "pdf", size
                    // "2 MB" and whenText "today", a failed row reads "a.pdf, failed — pdf, 2 MB"
                    // and a normal row reads "a.pdf — pdf, 2 MB, today".
                    contentDescription = if (failed) "$name, failed — $kind, $size" else "$name — $kind, $size, $whenText"
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes the leftover width, so a long name gets ellipsized while kind, size
            // and note keep their own widths.
            Text(
                name,
                style = T.body,
                color = if (failed) c.rose else c.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            // The visible kind is uppercased ("pdf" becomes "PDF"), but the content description
            // uses kind as given.
            Text(kind.uppercase(), style = T.monoSmall, color = c.textDimmed)
            Spacer(Modifier.width(12.dp))
            Text(
                "$size  ·  modified $whenText",
                style = T.monoSmall,
                color = c.textTertiary,
            )
            // The spacer is added only with a note, so a row without one has no trailing gap.
            if (note != null) {
                Spacer(Modifier.width(12.dp))
                Text(
                    note,
                    style = T.monoSmall,
                    color = if (failed) c.rose else c.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (status != null) {
                Spacer(Modifier.width(10.dp))
                status()
            }
        }
    }
    Box {
        if (menu != null) {
            // Context-menu area around the row, plus the app-themed dropdown with the same items.
            ContextMenuArea(menu) { rowContent() }
            // menu() runs on every composition of this branch, so the item list is rebuilt each
            // time.
            AppMenu(menuOpen, { menuOpen = false }, menu())
        } else {
            rowContent()
        }
    }
}
