package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dordatro.desktop.ui.design.DordatroColors
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroTheme

// A single pin toggle: fixed slot, hidden until the parent row is hovered, gold when pinned or hovered.
@Composable
private fun PinToggle(pinned: Boolean, rowHovered: Boolean, label: String, onClick: () -> Unit) {
    val colors = DordatroTheme.colors
    // One source feeds hoverable and clickable, so hover and focus from both reach the same state
    // flows. The ripple is off and the hover background stands in for it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // Row hover alone shows the icon in the faint color. Gold needs a pin or hover on the toggle
    // itself.
    val tint = if (pinned || hovered) colors.gold else colors.contentFaint
    // Alpha 0 hides the toggle but keeps its 30dp slot in the layout, so rows don't shift when it
    // appears. Keyboard focus also reveals it.
    Box(
        modifier = Modifier
            .padding(top = 1.dp)
            .size(30.dp)
            // Hidden resting; visible when pinned, the row is hovered, or the toggle itself has hover/focus.
            .graphicsLayer { this.alpha = if (pinned || rowHovered || hovered || focused) 1f else 0f }
            .clip(shape)
            .background(if (hovered) colors.hover else Color.Transparent)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(interactionSource = interaction, indication = null, role = Role.Switch, onClick = onClick)
            .semantics { contentDescription = "$label: ${if (pinned) "pinned" else "unpinned"}" },
        contentAlignment = Alignment.Center,
    ) { Icon(if (pinned) DordatroGlyphs.pushPin else DordatroGlyphs.pushPinOutline, null, Modifier.size(15.dp), tint = tint) }
}

/** Filter strip of segments — glyph + label per segment. */
@Composable
fun FilterSegments(
    segments: List<FilterSegment>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: DordatroColors = DordatroTheme.colors
    // The segment count comes from the list, so every index the control passes is valid for
    // segments.
    SegmentedControl(segments.size, selected, onSelect, modifier) { index, s ->
        val c = if (s.selected || s.hovered) colors.accent else colors.contentFaint
        // The push-pin glyph is drawn at 18dp and every other glyph at 15dp.
        val glyphSize = if (segments[index].glyph == DordatroGlyphs.pushPin) 18.dp else 15.dp
        Icon(segments[index].glyph, null, Modifier.size(glyphSize), tint = c)
        Spacer(Modifier.width(6.dp))
        SegmentLabel(segments[index].label, c)
    }
}
