package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.chat.CitationAnchor
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.search.unit.VersionLookup

/**
 * Verifies citation anchors against the **current** corpus, three checks:
 *  1. revision — the cited document version's sourceRevisionId still equals `anchor.sourceRevisionId`;
 *  2. unit + offsets — the unit exists and `text.substring(charStart, charEnd)` resolves;
 *  3. hash — that substring's integrity hash equals `anchor.integrityHash`.
 */
class CitationAnchorVerifier(
    private val units: UnitRepository,
    private val versions: VersionLookup,
) {

    /**
     * Verifies [anchors] (default: the citation's own) against the current corpus.
     */
    suspend fun verify(
        citation: MessageCitation,
        anchors: List<CitationAnchor> = citation.anchors,
    ): List<AnchorCheck> {
        // Looked up once for all anchors. A missing version gives null, which fails every anchor
        // that has a non-null revision as REVISION_MOVED.
        val currentRevision = versions.getVersion(citation.source.documentVersionId)?.sourceRevisionId
        return anchors.map { anchor -> check(currentRevision, anchor) }
    }

    private suspend fun check(currentRevision: String?, anchor: CitationAnchor): AnchorCheck {
        // The unit is fetched only while the revision still matches, so anchors on a moved
        // revision cost no lookup.
        val unit = if (currentRevision == anchor.sourceRevisionId) units.getUnit(anchor.unitId) else null
        // charEnd <= length guards the substring.
        val text = unit?.text?.takeIf { anchor.charEnd <= it.length }?.substring(anchor.charStart, anchor.charEnd)
        // Order matters: the first failing check wins. Revision must come before unit because unit
        // is null whenever the revision moved.
        return when {
            currentRevision != anchor.sourceRevisionId -> AnchorCheck.Failed(AnchorFailure.REVISION_MOVED)
            unit == null -> AnchorCheck.Failed(AnchorFailure.UNIT_MISSING)
            text == null -> AnchorCheck.Failed(AnchorFailure.OFFSETS)
            CitationAnchor.integrityHashOf(text) != anchor.integrityHash -> AnchorCheck.Failed(AnchorFailure.HASH)
            else -> AnchorCheck.Exact(text)
        }
    }
}
