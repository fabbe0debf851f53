package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

const val SEGMENT_HIGHLIGHT_TAG = "segment-highlight"

private val TRACK_CORNER = 10.dp
private val TRACK_PADDING = 3.dp
private val PILL_CORNER = 8.dp
private val SEGMENT_HEIGHT = 30.dp
private val SEGMENT_GAP = 2.dp
private val SEGMENT_PADDING = 12.dp
private const val SLIDE_MILLIS = 320
private const val SLIDE_REDUCED_MILLIS = 180
/**
 * An alpha byte of 0x1A is 26/255, about 0.10 opacity.
 */
private const val PILL_SHADOW = 0x1A1E1C19               // rgba(30,28,25,0.10)

/**
 * A segmented control: a rounded track in the theme's raised surface colour holds the segment
 * cells over a single highlight pill that slides to the selected cell. The highlight is sized
 * from the selected cell's measured left offset and width. With [scrollable] the row scrolls
 * horizontally, moving cells and highlight together. Reduce Motion shortens the slide.
 *
 * [segment] renders each cell's content given its [SegmentState].
 *
 * @param count number of segments.
 * @param selected index of the active segment.
 * @param onSelect invoked with a segment's index when it is clicked.
 * @param descriptions optional per-segment accessibility label. [scrollable] makes the row scroll
 *   horizontally for overflow.
 */
@Composable
fun SegmentedControl(
    count: Int,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    descriptions: List<String>? = null,
    scrollable: Boolean = false,
    segment: @Composable RowScope.(index: Int, SegmentState) -> Unit,
) {
    val colors = DordatroTheme.colors
    val density = LocalDensity.current
    val reduceMotion = LocalReduceMotion.current
    // Per-segment measured left offset and width in pixels; -1 means not yet measured.
    // Both lists are recreated when [count] changes.
    val lefts = remember(count) { mutableStateListOf<Int>().apply { repeat(count) { add(-1) } } }
    val widths = remember(count) { mutableStateListOf<Int>().apply { repeat(count) { add(0) } } }
    // These are not keyed on count. After count changes, the pill therefore slides from its old
    // place instead of snapping.
    val leftAnim = remember { Animatable(0f) }
    val widthAnim = remember { Animatable(0f) }
    // The highlight moves only when selected is in range and that cell has reported a left offset.
    // Otherwise both targets are 0 and the effect below does nothing, so the pill stays where it
    // last was.
    val measured = selected in 0 until count && lefts.getOrElse(selected) { -1 } >= 0
    val targetX = if (measured) lefts[selected].toFloat() else 0f
    val targetW = if (measured) widths[selected].toFloat() else 0f

    // A change to either target restarts this effect. That cancels any slide in progress, and the
    // new slide starts from the pill's current position and width.
    LaunchedEffect(targetX, targetW) {
        if (!measured) return@LaunchedEffect
        // A zero width means the pill has never been shown. This relies on a measured cell never
        // being zero pixels wide.
        if (widthAnim.value == 0f) {
            // First measurement: snap into place, no slide-in from 0.
            leftAnim.snapTo(targetX)
            widthAnim.snapTo(targetW)
        } else {
            val spec = tween<Float>(
                durationMillis = if (reduceMotion) SLIDE_REDUCED_MILLIS else SLIDE_MILLIS,
                easing = DordatroMotion.settle,
            )
            // Both animations run in parallel with the same spec, so the pill's left edge and
            // width arrive together. The scope waits for both to finish.
            coroutineScope {
                launch { leftAnim.animateTo(targetX, spec) }
                launch { widthAnim.animateTo(targetW, spec) }
            }
        }
    }

    // The highlight's offset is relative to the track's top-left corner.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(TRACK_CORNER))
            .background(colors.surfaceRaised)
            .then(if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
            .padding(TRACK_PADDING),
        contentAlignment = Alignment.TopStart,
    ) {
        // Nothing is drawn until the first measurement. The pill comes before the Row so it sits
        // beneath the cells.
        if (widthAnim.value > 0f) {
            // Highlight pill with a soft shadow; dark themes use the hover tone, light ones the card surface.
            Box(
                modifier = Modifier
                    .offset { IntOffset(leftAnim.value.roundToInt(), 0) }
                    .testTag(SEGMENT_HIGHLIGHT_TAG)
                    .width(with(density) { widthAnim.value.toDp() })
                    .height(SEGMENT_HEIGHT)
                    .cssShadow(Color(PILL_SHADOW), 1.dp, 3.dp, corner = PILL_CORNER)
                    .clip(RoundedCornerShape(PILL_CORNER))
                    .background(if (colors.isDark) colors.hover else colors.surfaceCard),
            )
        }
        // The Row and the pill share the same padded origin, so each cell's positionInParent x is
        // directly the pill's offset. The scroll is applied before the padding, so both move
        // together.
        Row(
            horizontalArrangement = Arrangement.spacedBy(SEGMENT_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            for (index in 0 until count) {
                SegmentCell(
                    selected = index == selected,
                    description = descriptions?.getOrNull(index),
                    onPlaced = { left, width ->
                        if (lefts.getOrNull(index) != left) lefts[index] = left
                        if (widths.getOrNull(index) != width) widths[index] = width
                    },
                    onClick = { onSelect(index) },
                    content = { state -> segment(index, state) },
                )
            }
        }
    }
}

/**
 * A single clickable tab cell. It reports its placement to the parent so the parent can position
 * the highlight.
 */
@Composable
private fun SegmentCell(
    selected: Boolean,
    description: String?,
    onPlaced: (left: Int, width: Int) -> Unit,
    onClick: () -> Unit,
    content: @Composable RowScope.(SegmentState) -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Shows the focus ring while the cell is focused.
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(PILL_CORNER)
    // Reports the cell's left offset in its parent and its width, both in pixels.
    val cellModifier = Modifier
        .height(SEGMENT_HEIGHT)
        .onPlaced { coordinates ->
            val position = coordinates.positionInParent()
            val size = coordinates.size
            // For example, x = 41.6 px is reported as 42.
            onPlaced(position.x.roundToInt(), size.width)
        }
        .clip(shape)
        .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
        .hoverable(interaction)
        .handCursor()
        .clickable(
            interactionSource = interaction,
            indication = null,
            role = Role.Tab,
            onClick = onClick,
        )
        .semantics {
            this.selected = selected
            if (description != null) contentDescription = description
        }
        .padding(horizontal = SEGMENT_PADDING)

    Row(
        modifier = cellModifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content(SegmentState(selected = selected, hovered = hovered))
    }
}
