package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroTheme

// One selectable menu entry with hover tracking, a highlight background, a leading item,
// labels, an optional shortcut hint and a check mark.
@Composable
private fun MenuRow(
    item: MenuItem,
    active: Boolean,
    onHover: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    val colors = DordatroTheme.colors
    // One source feeds both hoverable and clickable, so the hover state read here comes from the
    // same interactions the click uses.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Reports every hover change to the caller, including the initial false on first composition,
    // so the caller can decide which row is active.
    LaunchedEffect(hovered) { onHover(hovered) }

    // snap() switches the highlight at once instead of fading it. A disabled row is never
    // highlighted, even when active.
    val paper by
        animateColorAsState(
            if (active && item.enabled) colors.hover else Color.Transparent,
            animationSpec = snap(),
        )

    // Hover tracking is switched off along with the row, so a disabled item never reports hover.
    // With indication null, the paper background is the only hover or press feedback.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = if (item.subtitle != null) ROW_HEIGHT_TWO_LINES else ROW_HEIGHT)
                .clip(RoundedCornerShape(ROW_CORNER))
                .background(paper)
                .hoverable(source, enabled = item.enabled)
                .handCursor()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = item.enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { selected = item.checked }
                .alpha(if (item.enabled) 1f else 0.42f)
                .padding(horizontal = ROW_PADDING, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MenuLeading(item)

        // Weight 1 gives the labels all leftover width, which pushes the shortcut hint and check
        // mark to the end.
        MenuLabels(item, Modifier.weight(1f))

        item.shortcutHint?.let {
            Text(text = it, color = colors.contentFaint, style = DordatroTheme.type.caption)
        }

        if (item.checked) {
            // No content description here, because the checked state is exposed through the row's
            // selected semantics.
            Icon(
                DordatroIcon.Check.vector,
                null,
                modifier = Modifier.size(ROW_ICON),
                tint = colors.ink,
            )
        }
    }
}
