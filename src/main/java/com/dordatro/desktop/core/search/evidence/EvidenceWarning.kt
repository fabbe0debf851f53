/*
 * Defines the closed set of warnings that can accompany retrieved evidence, each an immutable
 * value holding only what describes one issue. Per-document cases carry the document's id and
 * display name, while the omission and summary cases carry only counts. Because the interface is
 * sealed, a `when` over it can cover every case without an else branch.
 */
package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.search.unit.LocatorQuery

/**
 * Visible evidence issues such as extraction warnings and truncation.
 */
sealed interface EvidenceWarning {
    data class ExtractionIssue(
        val documentId: DocumentId,
        val documentDisplayName: String,
        val warning: ExtractionWarning,
    ) : EvidenceWarning

    /**
     * A null maximum means no upper bound is supplied, so consumers must handle its absence.
     */
    data class LocationOutOfRange(
        val documentId: DocumentId,
        val documentDisplayName: String,
        val locator: LocatorQuery,
        val maximum: Int?,
    ) : EvidenceWarning

    data class ReadTruncated(
        val documentId: DocumentId,
        val documentDisplayName: String,
    ) : EvidenceWarning

    /**
     * Candidates are plain strings, not document ids as in the per-document cases.
     */
    data class AmbiguousDocument(val candidates: List<String>) : EvidenceWarning

    data class AmbiguousLocation(
        val documentDisplayName: String,
        val candidateCount: Int,
    ) : EvidenceWarning

    data class MatchesOmitted(
        val matchedDocuments: Int,
        val shownDocuments: Int,
    ) : EvidenceWarning

    data class SummariesUnavailable(val documentCount: Int) : EvidenceWarning

    data class SummariesCondensed(val documentCount: Int) : EvidenceWarning
}
