package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroTheme

// Declared elsewhere in this file:
//   private val SidebarHorizontal: Dp
//   private fun rowShape(selected: Boolean): RoundedCornerShape

private val MonoFontFamily = FontFamily.Monospace

// ── Section label ────────────────────────────────────────────

/**
 * An uppercase, single-line section header in the sidebar.
 */
@Composable
fun SidebarLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() uses invariant-locale rules, so the label does not change with the
    // system locale.
    val theme = DordatroTheme.colors
    Text(
        text = text.uppercase(),
        style = DordatroTheme.type.sectionLabel.copy(letterSpacing = 0.95.sp),
        color = theme.contentFaint,
        maxLines = 1,
        modifier = modifier.padding(
            start = SidebarHorizontal,
            top = 20.dp,
            end = SidebarHorizontal,
            bottom = 4.dp,
        ),
    )
}

// ── Pinned row ───────────────────────────────────────────────

/**
 * A pinned conversation row: leading glyph, monospace name, an optional holdings summary
 * as supporting text, and an optional unreadable-state mark. An optional context [menu]
 * can be attached.
 */
@Composable
fun SidebarPinnedRow(
    name: String,
    icon: ImageVector,
    holdings: String?,
    unreadableMark: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    menu: (() -> List<MenuItem>)? = null,
) {
    val theme = DordatroTheme.colors
    // One source is shared by hoverable, focusable and clickable, so hovered and focused reflect
    // all three. With indication null there is no ripple, and the background color is the only
    // press feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()

    // snap() makes the color jump straight to the new target with no fade. The order means
    // selection wins over hover.
    val background = animateColorAsState(
        targetValue = when {
            selected -> theme.selection
            hovered -> theme.hover
            else -> Color.Transparent
        },
        animationSpec = snap(),
        label = "pinnedRow",
    )

    // The same shape is used for the clip and the border, so the selected outline follows the
    // clipped corners.
    val shape = rowShape(selected)

    // The row is kept as a lambda so the same content can be emitted with or without
    // ContextMenuArea around it.
    val row: @Composable () -> Unit = {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(38.dp)
                .clip(shape)
                .background(background.value)
                .then(
                    if (selected) Modifier.border(1.dp, theme.accent, shape)
                    else Modifier,
                )
                .hoverable(interaction)
                .focusable(interactionSource = interaction)
                .clickable(interactionSource = interaction, indication = null) { onClick() }
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = if (selected) theme.accent else theme.contentSecondary,
                modifier = Modifier.size(13.dp),
            )
            // weight(1f) lets the name column take only the width left after the glyph and mark,
            // so a long name ellipsizes instead of pushing the mark out.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // The line height is 13sp × 1.3 = 16.9sp. With the 9sp holdings line this still
                // fits the 38dp row.
                Text(
                    name,
                    style = TextStyle(
                        fontFamily = MonoFontFamily,
                        fontSize = 13.sp,
                        lineHeight = 13.sp * 1.3,
                    ),
                    color = if (selected) theme.contentPrimary else theme.contentSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When holdings is null the column holds one line, and Arrangement.Center keeps
                // the name vertically centered.
                if (holdings != null) {
                    Text(
                        holdings,
                        style = DordatroTheme.type.captionMuted.copy(fontSize = 9.sp),
                        color = theme.contentMuted.copy(alpha = 0.6f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The mark has no weight or maxLines, so it is measured at full width before the name
            // column gets the rest.
            if (unreadableMark != null) {
                Text(
                    unreadableMark,
                    style = DordatroTheme.type.captionMuted.copy(fontSize = 9.sp),
                    color = theme.warning,
                    modifier = Modifier.padding(start = 2.dp),
                )
            }
        }
        if (focused) {
            Box(
                modifier = Modifier
                    .requiredSize(0.dp)
                    .offset(1.dp, (-1).dp)
                    .border(width = 1.dp, color = theme.accent, shape = shape),
            )
        }
    }

    if (menu != null) {
        ContextMenuArea(menu) { row() }
    } else {
        row()
    }
}

// ── Conversation row ─────────────────────────────────────────

/**
 * A recent-conversation row: a small dot (accent while selected or running, faint otherwise)
 * and a mono title, with an inline trailing ⋯ (the equivalent menu) while hovered, focused or
 * open. Right-clicking the row opens the [menu]; there is **no** persistent delete button.
 */
@Composable
fun SidebarChatRow(
    title: String,
    selected: Boolean,
    running: Boolean,
    onClick: () -> Unit,
    menuLabel: String,
    menu: () -> List<MenuItem>,
    modifier: Modifier = Modifier,
) {
    val theme = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val menuOpen = remember { mutableStateOf(false) }

    // Unlike the pinned row this color is not animated. Selection still takes precedence over
    // hover.
    val background = when {
        selected -> theme.selection
        hovered -> theme.hover
        else -> Color.Transparent
    }
    val shape = rowShape(selected)
    // Including menuOpen keeps the ⋯ shown while it is true, even after hover and focus have left
    // the row.
    val showMore = hovered || focused || menuOpen.value

    // The row is always wrapped, so a right click anywhere on it reaches the menu.
    ContextMenuArea(menu) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(30.dp)
                .clip(shape)
                .background(background)
                .then(if (selected) Modifier.border(1.dp, theme.accent, shape) else Modifier)
                .hoverable(interaction)
                .focusable(interactionSource = interaction)
                .clickable(interactionSource = interaction, indication = null) { onClick() }
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 5dp dot uses the accent while selected or running and is faint otherwise.
            Box(
                modifier = Modifier.size(5.dp).clip(CircleShape)
                    .background(if (selected || running) theme.accent else theme.contentFaint),
            )
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = TextStyle(fontFamily = MonoFontFamily, fontSize = 12.sp),
                color = if (selected) theme.accent else theme.contentSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (showMore) {
                Box(
                    modifier = Modifier
                        .size(width = 22.dp, height = 18.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                            menuOpen.value = true
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.MoreHoriz,
                        contentDescription = menuLabel,
                        tint = if (hovered) theme.contentSecondary else theme.contentMuted,
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }
    }
}
