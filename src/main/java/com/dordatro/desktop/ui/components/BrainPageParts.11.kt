package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroColors
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The bottom padding separates the note from whatever follows it.
 */
@Composable fun PinLimitNote(text: String) {
    Text(text, style = DordatroTheme.type.meta.copy(fontSize = 12.sp), color = DordatroTheme.colors.warnInk, modifier = Modifier.padding(bottom = 8.dp))
}

// Reports whether the page tab is the selected one.
private fun pageTabItemSemantics(on: Boolean): Modifier =
    Modifier.semantics { this.selected = on }

// Scales horizontally by the tab's current reach.
private fun pageTabItemReach(reach: State<Float>): Modifier =
    Modifier.graphicsLayer { scaleX = reach.value }

// Lifts the pinned chat card by its current rise.
private fun pinnedChatCardRise(rise: State<Dp>): Modifier =
    Modifier.graphicsLayer { translationY = rise.value.toPx() }

// The toggle stays invisible unless the chat is pinned or the row or toggle is hovered or focused.
private fun pinToggleAlpha(pinned: Boolean, rowHovered: Boolean, hovered: State<Boolean>, focused: State<Boolean>): Modifier =
    Modifier.graphicsLayer { alpha = if (pinned || rowHovered || hovered.value || focused.value) 1f else 0f }

/**
 * Screen readers read the pin state from the "On"/"Off" description, since the toggle may be fully
 * transparent.
 */
private fun pinToggleSemantics(label: String, pinned: Boolean): Modifier =
    Modifier.semantics { contentDescription = label; stateDescription = if (pinned) "On" else "Off" }

/**
 * The placeholder doubles as the field's spoken description.
 */
private fun pageSearchFieldSemantics(placeholder: String): Modifier =
    Modifier.semantics { contentDescription = placeholder }

// Label and count of one filter segment.
@Composable
private fun RowScope.filterSegmentItem(segments: List<FilterSegment>, colors: DordatroColors, index: Int, state: SegmentState) {
    // index must lie within segments; an out-of-range value throws IndexOutOfBoundsException
    // rather than skipping the segment.
    val segment = segments[index]
    // Only a selected or hovered segment gets full content colour.
    Text(
        segment.label,
        color = if (state.selected || state.hovered) colors.content else colors.contentSecondary,
        maxLines = 1,
        style = DordatroTheme.type.meta.copy(fontSize = 12.5.sp, lineHeight = 28.sp),
    )
    // Both texts share a 28sp line height so label and count sit on one baseline despite their
    // different font sizes.
    Text(
        segment.count.toString(),
        color = colors.contentFaint,
        maxLines = 1,
        // Tabular figures keep the counts aligned.
        style = DordatroTheme.type.meta.copy(fontSize = 12.sp, fontFeatureSettings = "tnum", lineHeight = 28.sp),
    )
}
