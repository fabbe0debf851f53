package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.MessageCitationDraft
import com.dordatro.desktop.core.search.evidence.EvidenceItem

/**
 * Core's source-label match: a labeled source *exists* in the turn only if its label
 * appears in the final answer text (unlabeled or emitted-but-unused context produces no
 * citation).
 *
 * Matching is exact token match of `[S<n>]`: emitted label "S1" matches only `[S1]`, so
 * `[S11]` never matches "S1".
 */
public class CitationExtractor {

    public fun extract(finalText: String, items: List<EvidenceItem>): List<MessageCitationDraft> {
        // If two items share a display label, the last one wins.
        val byLabel = items.associateBy { it.label.display }

        // Keeps first-appearance order and drops repeats: "[S2] x [S1] [S2]" yields S2, S1.
        val referenced = LinkedHashSet<String>()
        for (match in LABEL_PATTERN.findAll(finalText)) {
            val label = "S${match.groupValues[1]}"
            // A label with no emitted item this turn, such as [S9] when only S1 was emitted,
            // yields no citation.
            if (label in byLabel) referenced += label
        }

        return referenced.map { label ->
            val item = byLabel.getValue(label)
            MessageCitationDraft(
                sourceLabel = label,
                brainId = item.brainId,
                brainDisplayNameSnapshot = item.brainDisplayName,
                source = item.source,
            )
        }
    }

    private companion object {
        /** Whole-label capture: `[S1]` → "1"; `[S11]` captures "11". */
        val LABEL_PATTERN = Regex("""\[S(\d+)]""")
    }
}
