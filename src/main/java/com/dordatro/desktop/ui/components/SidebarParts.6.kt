package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines

private val SidebarHorizontal = 0.dp

/**
 * A chat row in the sidebar: a selectable tab with the chat title and a running dot, a `⋯`
 * button that opens the row's menu, and the menu itself.
 */
@Composable
fun SidebarChatRow(
    title: String,
    selected: Boolean,
    running: Boolean,
    onClick: () -> Unit,
    menuLabel: String,
    menu: () -> List<MenuAction>,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    // One source serves both layers. The outer Box reports hover, so the pointer over the `⋯`
    // button still counts as hovering the row. The Row's clickable reports focus.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    var menuOpen by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // The button stays shown while the menu is open, so it does not vanish when the pointer leaves
    // the row to use the menu.
    val showMore = hovered || menuOpen
    // Selection takes precedence over hover; an unselected, unhovered row with a closed menu has
    // no background.
    val background = if (selected) colors.sidebarSelectedRow else if (showMore) colors.sidebarRowHover else Color.Transparent

    Box(
        modifier
            .fillMaxWidth()
            .hoverable(interaction),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(background)
                .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
                // Shift+F10 opens the row's menu from the keyboard
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.isShiftPressed && event.key == Key.F10) {
                        // Returning true consumes Shift+F10. All other keys return false and pass
                        // on.
                        menuOpen = true
                        true
                    } else {
                        false
                    }
                }
                .handCursor()
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .semantics { this.selected = selected }
                .padding(horizontal = SidebarHorizontal, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the title the leftover width, so a long title ellipsizes instead of
            // pushing the running dot out.
            Text(
                title,
                style = DordatroTheme.type.body.cssLines().copy(fontSize = 12.5.sp, fontWeight = rowWeight(selected), lineHeight = 15.sp),
                color = colors.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f),
            )
            if (running) RunningDot()
        }

        // `⋯` menu button
        if (showMore) {
            // The button is drawn on top of the Row at its end, overlapping the end of the title.
            Box(
                Modifier
                    .padding(end = 4.dp)
                    .size(22.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(background.compositeOver(colors.surfaceRaised))
                    .handCursor()
                    .clickable(role = Role.Button) { menuOpen = true }
                    .semantics { contentDescription = menuLabel },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    DordatroIcon.More.vector,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = colors.contentSecondary,
                )
            }
        }
        // The menu list is built on every recomposition of the row, whether or not the menu is
        // open.
        AppMenu(menuOpen, { menuOpen = false }, menu())
    }
}
