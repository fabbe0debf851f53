package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

// ── Layout constants ──────────────────────────────────────────────────────

val MENU_GAP = 4.dp

val MENU_MARGIN = 2.dp

private val ROW_CORNER = 6.dp

private val ROW_PADDING = 8.dp

private val ROW_ICON = 14.dp

private val FOOT_HEIGHT = 26.dp

/// A small all-caps section label.
@Composable
private fun MenuSection(label: String) {
    Text(
        text = label.uppercase(),
        modifier = Modifier.padding(start = ROW_PADDING, top = 6.dp, end = ROW_PADDING, bottom = 4.dp),
        style = DordatroTheme.type.sectionLabel,
        color = DordatroTheme.colors.contentFaint,
    )
}

@Composable
private fun MenuDivider() {
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .fillMaxWidth()
            .height(DordatroSizes.hairline)
            .background(DordatroTheme.colors.hairline),
    )
}

/// A bordered foot button showing a menu item's icon and label.
@Composable
private fun MenuFootButton(item: MenuItem, modifier: Modifier, onClick: () -> Unit) {
    val colors = DordatroTheme.colors
    // Remembered so the same source survives recomposition. A new one each time would drop the
    // hover state it tracks.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // snap() makes the hover colour switch at once instead of fading. A disabled item always keeps
    // the card colour, even while hovered.
    val paper by animateColorAsState(
        if (hovered && item.enabled) colors.hover else colors.surfaceCard,
        animationSpec = snap(),
    )
    // clip comes before background so the hover colour stays inside the rounded corners. alpha
    // comes after clickable, so a disabled button is dimmed, border included. padding comes last,
    // so the whole height and width stays clickable. indication is null, so the paper colour is
    // the only hover and press feedback.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        modifier = modifier
            .height(FOOT_HEIGHT)
            .clip(RoundedCornerShape(ROW_CORNER))
            .border(DordatroSizes.hairline, colors.hairline, RoundedCornerShape(ROW_CORNER))
            .background(paper)
            .hoverable(interaction, enabled = item.enabled)
            .handCursor(item.enabled)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = item.enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .alpha(if (item.enabled) 1f else 0.42f)
            .padding(horizontal = 8.dp),
    ) {
        // The icon is optional. Without it, spacedBy still centres the label alone.
        if (item.icon != null) {
            Icon(
                item.icon.vector,
                contentDescription = null,
                modifier = Modifier.size(ROW_ICON),
                tint = colors.contentSecondary,
            )
        }
        // One line only, so a long label cannot grow the button past FOOT_HEIGHT.
        Text(item.label, color = colors.content, maxLines = 1, style = DordatroTheme.type.body)
    }
}
