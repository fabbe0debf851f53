package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines

/** A sidebar navigation row: an optional icon and a one-line label inside a hover- and
 *  focus-aware clickable row. */
@Composable
fun SidebarNavRow(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Indents the row by INDENT and leaves out its icon.
    indent: Boolean = false,
    // Draws the row in the ink colour and gives it the button role instead of the tab role.
    accent: Boolean = false,
) {
    val colors = DordatroTheme.colors
    // One source feeds hoverable, clickable and the focus state. Hover, focus and clicks all
    // report through it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Selection is checked before hover, so hovering a selected row keeps the selection colour.
    // snap() makes each change jump at once rather than fade.
    val background by animateColorAsState(
        targetValue = when {
            selected -> colors.selection
            hovered -> colors.hover
            else -> Color.Transparent
        },
        animationSpec = snap(),
        label = "navRow",
    )
    // The same shape clips the background and outlines the focus ring, so the two always line up.
    val shape = rowShape(selected)
    val labelIndent = if (indent) INDENT else 0.dp

    // The start padding comes before clip and background, so the indent stays outside the
    // highlight. The trailing horizontal padding sits inside it and only insets the content.
    Row(
        modifier = modifier
            .padding(start = labelIndent)
            .fillMaxWidth()
            .height(34.dp)
            .clip(shape)
            .background(background)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = if (accent) Role.Button else Role.Tab,
                onClick = onClick,
            )
            // Exposes the row's selection state to accessibility services.
            .semantics { this.selected = selected }
            .padding(horizontal = SidebarHorizontal),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indented rows show no icon.
        if (!indent) {
            // The label already names the row, so the icon has no content description of its own.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = when {
                    // Accent is checked first, so an accent row stays in the ink tint even when it
                    // is selected.
                    accent -> colors.ink
                    selected -> colors.content
                    else -> colors.contentFaint
                },
            )
        }
        // The label is kept to one line so long names cannot make the row taller than 34dp.
        Text(
            text = label,
            style = DordatroTheme.type.body.cssLines().copy(
                fontSize = 13.sp,
                fontWeight = rowWeight(selected),
            ),
            color = if (accent) colors.ink else colors.content,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
