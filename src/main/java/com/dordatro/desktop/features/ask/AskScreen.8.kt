package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.CoverageKey
import com.dordatro.desktop.ui.components.CoverageRule
import com.dordatro.desktop.ui.components.CoverageTick
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The answer's lead-in: the retrieval status line, then the coverage rule with its key
 * (cited, searched but not cited, unreadable).
 */
@Composable
private fun answerLead(
    retrieval: RetrievalSummary?,
    /** One tick per source; the cited and unreadable ticks are counted for the coverage line. */
    coverage: List<CoverageTick>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null summary drops only the status line, and the rule then leads the column.
        if (retrieval != null) {
            AppText(
                text = Strings.retrievalStatusLine(retrieval),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
        // With no ticks the rule and its key are left out entirely, so the coverage strings never
        // receive a zero total.
        if (coverage.isNotEmpty()) {
            // The prose line and description quote the same counts the ticks show.
            val cited = coverage.count { it == CoverageTick.Cited }
            // The total counts every tick, cited and unreadable ones included, so it covers the
            // whole source list. For five ticks with two cited and one unreadable, the counts
            // passed are 2, 5 and 1.
            val scopeTotal = coverage.size
            val unreadable = coverage.count { it == CoverageTick.Unreadable }
            CoverageRule(
                ticks = coverage,
                label = Strings.askCoverageLine(cited, scopeTotal, unreadable),
                description = Strings.askCoverageDescription(cited, scopeTotal, unreadable),
                title = "Coverage",
                expandLabel = "Expand",
                collapseLabel = "Collapse",
                keyLabels = listOf(
                    CoverageKey(CoverageTick.Cited, "cited here"),
                    CoverageKey(CoverageTick.InScope, "searched, not cited"),
                    CoverageKey(CoverageTick.Unreadable, "couldn't be read"),
                ),
                // Fewer than three sources get the compact form.
                compact = coverage.size < 3,
            )
        }
    }
}
