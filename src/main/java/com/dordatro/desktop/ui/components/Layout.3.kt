package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Two panes side by side with a hairline rule between them. If [firstVisible] is false, [first] is omitted from
 * composition and [second] fills the row. Otherwise [first] is followed by a draggable strip that resizes it
 * within [minFirst]..[maxFirst].
 */
@Composable
fun SplitPane(
    firstVisible: Boolean,
    modifier: Modifier = Modifier,
    initialFirstWidth: Dp = DordatroSizes.sidebarDefault,
    minFirst: Dp = DordatroSizes.sidebarMin,
    maxFirst: Dp = DordatroSizes.sidebarMax,
    /** Called when the divider is released, with the new width of the *first* pane in Dp. */
    onFirstWidthChange: ((Dp) -> Unit)? = null,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    val colors = DordatroTheme.colors
    val density = LocalDensity.current
    // Keyed on initialFirstWidth, so passing a new initial width discards any dragged width.
    // Clamping keeps an out-of-range initial value within the bounds.
    val firstWidth = remember(initialFirstWidth) {
        mutableStateOf(
            initialFirstWidth.value.coerceIn(minFirst.value, maxFirst.value),
        )
    }

    // Deltas from draggable arrive in pixels, while the bounds are passed as Dp values.
    val drag = rememberDraggableState { delta ->
        onDividerDrag(
            density = density,
            minFirst = minFirst.value,
            maxFirst = maxFirst.value,
            firstWidth = firstWidth,
            delta = delta,
        )
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(colors.surface),
        verticalAlignment = Alignment.Top,
    ) {
        // While hidden, first leaves composition, but firstWidth is still remembered here and is
        // reused when it is shown again.
        if (firstVisible) {
            // The first pane and the strip together occupy the stored width, so the width reported
            // on release includes the strip. With a stored 260 dp and an 8 dp strip, the content
            // box is 252 dp.
            Box(
                Modifier
                    .width(Dp(firstWidthOf(firstWidth)) - DIVIDER_HIT_WIDTH)
                    .fillMaxHeight()
                    .background(colors.surfaceRaised),
                contentAlignment = Alignment.TopStart,
            ) { first() }

            Box(
                Modifier
                    .width(DIVIDER_HIT_WIDTH)
                    .fillMaxHeight()
                    .background(colors.surfaceRaised)
                    .draggable(
                        state = drag,
                        orientation = Orientation.Horizontal,
                        onDragStopped = {
                            onFirstWidthChange?.invoke(Dp(firstWidthOf(firstWidth)))
                        },
                    ),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // CenterEnd places the rule on the strip's right edge, where it meets the second
                // pane.
                VerticalDivider(color = colors.hairline)
            }
        }
        // Weight takes whatever width remains, which is the whole row when first is hidden.
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            second()
        }
    }
}

/** Width of the draggable strip between the two panes. */
private val DIVIDER_HIT_WIDTH: Dp = DordatroSpacing.sm
