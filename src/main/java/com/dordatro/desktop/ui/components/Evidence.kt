/*
 * Composables that show figures with short captions, with text styles from AppText roles and tones
 * and spacing from DordatroSpacing tokens. EvidenceBar wraps figure-and-caption cells across
 * lines. MeterRow stacks a label-and-value line, a progress bar and an optional caption. Neither
 * keeps state.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.ui.design.DordatroSpacing

/** A wrapping row of figures with captions; draws nothing when [facts] is empty. */
@Composable
public fun EvidenceBar(
    facts: List<EvidenceFact>,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no FlowRow, so an empty list takes no space and the modifier is never
    // applied.
    if (facts.isEmpty()) return
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        // Cells follow list order, and duplicate facts each draw their own cell.
        for (fact in facts) {
            // Each figure and its caption form one merged semantics node.
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
            ) {
                // With one line per text, FlowRow wraps whole cells instead of breaking a figure
                // inside its cell.
                AppText(fact.figure, role = TextRole.Locator, tone = fact.tone, maxLines = 1)
                AppText(fact.label, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
            }
        }
    }
}

// ---------------- MeterRow ----------------

/** A resource / metric row with a label, value, bar and optional caption. */
@Composable
public fun MeterRow(
    label: String,
    value: String,
    fraction: Float?,
    modifier: Modifier = Modifier,
    caption: String? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all leftover width, which pushes the value to the end at
            // its natural width.
            AppText(
                text = label,
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
                modifier = Modifier.weight(1f),
            )
            AppText(text = value, role = TextRole.Locator, maxLines = 1)
        }
        // The fraction reaches ProgressBar unchanged, null included, because nothing here clamps
        // it.
        ProgressBar(fraction, Modifier, true)
        // A null caption adds no child, so no spacing gap appears under the bar; an empty string
        // still adds one.
        if (caption != null) AppText(caption, role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}
