/*
 * Draws a progress track with one fill bar and one name per step, arranged as two rows of
 * equal-weight slots so that each bar sits above its name. StepTrack lays out the rows. TrackBar
 * and TrackName style each slot from its StepState. When reduce-motion is on, bar changes jump at
 * once instead of animating.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroFonts
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion
import com.dordatro.desktop.ui.design.cssLines

/**
 * STEP TRACK: a row of fill bars above a row of names, one of each per step. The bars and
 * names are hidden from accessibility; the whole track reads as [description].
 */
@Composable
fun StepTrack(steps: List<Step>, description: String, modifier: Modifier = Modifier) {
    // An empty list returns before the Column is built, so nothing is laid out or announced.
    if (steps.isEmpty()) return
    // clearAndSetSemantics replaces the children's text, so a screen reader hears only the
    // description and not each step name.
    Column(modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = description }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Both rows use the same 6dp spacing and weight(1f), so bar i lines up with name i;
            // for example, three steps in 300dp get (300 − 12) / 3 = 96dp each.
            for (step in steps) TrackBar(step.state, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (step in steps) TrackName(step, Modifier.weight(1f))
        }
    }
}

@Composable
private fun TrackBar(state: StepState, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    val still = LocalReduceMotion.current
    // Done fills fully, Current fills halfway and Ahead stays empty; a state change animates from
    // the current fill to the new target.
    val fill by animateFloatAsState(
        targetValue = when (state) { StepState.Done -> 1f; StepState.Current -> HALF; StepState.Ahead -> 0f },
        animationSpec = tween(durationMillis = if (still) 0 else FILL_MILLIS, easing = DordatroMotion.settle),
        label = "trackFill",
    )
    // Only the Current bar is ink; Done and Ahead are gold, and an Ahead bar shows none of it
    // because its fill is 0.
    val tint by animateColorAsState(
        targetValue = if (state == StepState.Current) colors.ink else colors.gold,
        animationSpec = tween(durationMillis = if (still) 0 else FILL_MILLIS),
        label = "trackTint",
    )
    // The outer box is the rounded rule-colored groove, and the inner box covers the fill fraction
    // of its width.
    Box(modifier.height(4.dp).clip(RoundedCornerShape(4.dp)).background(colors.rule)) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(fill).background(tint))
    }
}

@Composable
private fun TrackName(step: Step, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    // A single line with an ellipsis keeps a long name inside its weighted slot, so it cannot push
    // the other columns out of line.
    Text(
        step.label,
        modifier,
        style = cssLines(TextStyle(fontFamily = DordatroFonts.serifSmall, fontSize = 12.5.sp, lineHeight = 12.5.sp, fontWeight = if (step.state == StepState.Current) FontWeight.Medium else FontWeight.Normal)),
        color = when (step.state) { StepState.Done -> colors.contentSecondary; StepState.Current -> colors.content; StepState.Ahead -> colors.contentFaint },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The design's half-track animation position. */
private const val HALF = 0.5f

/** The step-fill animation's duration in milliseconds. */
private const val FILL_MILLIS = 600
