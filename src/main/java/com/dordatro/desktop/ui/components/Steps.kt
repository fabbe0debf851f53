package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * A quiet trail of where the reader is in a sequence: completed steps carry a check, the
 * current step is set in body text with its position beside it, and upcoming steps stay hushed.
 * It is a progress cue, not a navigation control, so each step is exposed as a read-only row
 * with its full spoken description. Draws nothing when [steps] is empty.
 */
@Composable
fun StepTrail(steps: List<Step>, modifier: Modifier = Modifier) {
    /**
     * Returning before the Column keeps an empty trail from taking the full width.
     */
    if (steps.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        steps.forEach { StepRow(it) }
    }
}

@Composable
private fun StepRow(step: Step) {
    // Merging the row into one node with step.description means assistive tech reads each step as
    // a single unit instead of separate label, position and glyph pieces.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = step.description },
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepMark(step.state)
        // weight with fill = false lets a long label shrink to keep room for the position cue, but
        // a short label does not stretch, so the cue stays beside it.
        AppText(
            text = step.label,
            role = if (step.state == StepState.Current) TextRole.Body else TextRole.Caption,
            tone = if (step.state == StepState.Ahead) ContentTone.Secondary else ContentTone.Primary,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (step.state == StepState.Current) {
            AppText(step.position, role = TextRole.Caption, tone = ContentTone.Secondary)
        }
    }
}

/** The glyph that leads each step: a check when done, an inked dot when current, a hairline ring when ahead. */
@Composable
private fun StepMark(state: StepState) {
    val colors = DordatroTheme.colors
    // Every mark sits in an iconSize box, so labels line up across rows whatever the glyph's own
    // size.
    Box(
        modifier = Modifier.size(DordatroSizes.iconSize),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            // The check is decorative with no description of its own, because the row's
            // description already speaks the state.
            StepState.Done -> Icon(
                imageVector = DordatroIcon.Ok.vector,
                contentDescription = null,
                modifier = Modifier.size(DordatroSizes.iconSizeSmall),
                tint = colors.signalOk,
            )
            StepState.Current -> Box(
                modifier = Modifier
                    .size(DordatroSizes.coverageKeyDot)
                    .clip(DordatroShapes.pill)
                    .background(colors.ink),
            )
            // The ring has the same size as the current dot, so a change of state does not shift
            // the label.
            StepState.Ahead -> Box(
                modifier = Modifier
                    .size(DordatroSizes.coverageKeyDot)
                    .clip(DordatroShapes.pill)
                    .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pill),
            )
        }
    }
}
