/*
 * Draws a row of coverage ticks in Compose, one equal-width box per entry, each colored through
 * the CoverageTick.color extension. CoverageRule is the only public entry point and picks between
 * two paths: PlainCoverageLine, or an interactive column. In the interactive column, one expanded
 * flag and one hover state set the animated tick height. The same expanded flag also turns on the
 * framed card, the coverage label, the tighter tick gap in TickRow and the Legend. Hover and click
 * share a single MutableInteractionSource, so hover tracking and the click target cover the same
 * element.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The *Coverage rule*: one tick per unit, colored by its coverage state, with a summary line.
 * Clicking toggles an expanded frame that adds a coverage label and a legend; with [plainLine]
 * only a hairline and the summary are shown. Nothing is drawn when [ticks] is empty.
 */
@Composable
fun CoverageRule(
    ticks: List<CoverageTick>,
    summary: String,
    accessibleSummary: String,
    coverageLabel: String,
    expandLabel: String,
    collapseLabel: String,
    legend: List<CoverageKey>,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    plainLine: Boolean = false,
) {
    if (ticks.isEmpty()) return
    if (plainLine) {
        PlainCoverageLine(summary, accessibleSummary, modifier)
        return
    }

    // Because remember has no key, initiallyExpanded is read only on first composition, and a
    // later change to that argument does not reset the current state.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    val source = remember { MutableInteractionSource() }
    // This only reports hover because hoverable(source) below sends its hover interactions into
    // this same source.
    val hovered by source.collectIsHoveredAsState()

    // Expanded takes priority over hover. For example, an expanded rule under the pointer still
    // targets coverageTickExpanded, and each change of target is animated rather than applied at
    // once.
    val tickHeight by animateDpAsState(
        targetValue =
            when {
                expanded -> DordatroSizes.coverageTickExpanded
                hovered -> DordatroSizes.coverageTickHover
                else -> DordatroSizes.coverageTick
            },
        label = "coverageTickHeight",
    )

    // The frame is chained after clickable and hoverable, so its border and padding are inside the
    // click and hover area, and a click anywhere on the card collapses it. Setting indication to
    // null means a click shows no ripple or highlight.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .hoverable(source)
                .handCursor()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = { expanded = !expanded },
                )
                .semantics { contentDescription = accessibleSummary }
                .then(if (expanded) Modifier.expandedFrame() else Modifier),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        if (expanded) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(coverageLabel, role = TextRole.Caption, tone = ContentTone.Secondary)
            }
        }

        TickRow(ticks, tickHeight, expanded)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(summary, role = TextRole.Caption, tone = ContentTone.Secondary)
            // This weighted empty box takes up the leftover width, pushing the expand or collapse
            // label to the right edge.
            Box(Modifier.weight(1f))
            AppText(
                text = if (expanded) collapseLabel else expandLabel,
                role = TextRole.Caption,
                tone = ContentTone.Ink,
            )
        }

        // An empty legend list still adds an empty Row here, along with the column's spacing
        // before it.
        if (expanded) Legend(legend)
    }
}

/**
 * Shows only a full-width hairline and the summary, with no ticks, hover, click or expanded state,
 * and keeps the same accessible description.
 */
@Composable
private fun PlainCoverageLine(
    summary: String,
    accessibleSummary: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .semantics { contentDescription = accessibleSummary },
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(DordatroSizes.hairline)
                .background(DordatroTheme.colors.hairline),
        )
        AppText(summary, role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}

@Composable
private fun Modifier.expandedFrame(): Modifier =
    this.clip(DordatroShapes.pane)
        .background(DordatroTheme.colors.surfaceCard)
        .border(DordatroSizes.hairline, DordatroTheme.colors.hairline, DordatroShapes.pane)
        .padding(DordatroSpacing.md)

@Composable
private fun TickRow(
    ticks: List<CoverageTick>,
    height: Dp,
    expanded: Boolean,
) {
    // Each tick has weight 1f, so the ticks share the width left after the gaps equally. For
    // example, 10 ticks get a tenth each of the width left after 9 gaps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement =
            Arrangement.spacedBy(
                if (expanded) DordatroSpacing.xxs else DordatroSizes.coverageTickGap,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        ticks.forEach { tick ->
            Box(
                Modifier
                    .weight(1f)
                    .height(height)
                    .clip(DordatroShapes.tick)
                    .background(tick.color()),
            )
        }
    }
}

@Composable
private fun Legend(legend: List<CoverageKey>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Each legend key is a dot plus its label, and the dot uses the same color mapping as the
        // ticks through key.tick.
        legend.forEach { key ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
            ) {
                Box(
                    Modifier
                        .size(DordatroSizes.coverageKeyDot)
                        .clip(DordatroShapes.tick)
                        .background(key.tick.color()),
                )
                AppText(key.label, role = TextRole.Caption, tone = ContentTone.Secondary)
            }
        }
    }
}

/**
 * Because this when is an expression with no else branch, it must cover every case, so adding a
 * new tick kind will not compile until it gets a color. InScope uses the same hairline color as
 * the divider in the plain line.
 */
@Composable
private fun CoverageTick.color(): Color =
    when (this) {
        CoverageTick.Cited -> DordatroTheme.colors.ink
        CoverageTick.InScope -> DordatroTheme.colors.hairline
        CoverageTick.Unreadable -> DordatroTheme.colors.signalError
    }
