/*
 * Builds card facts for a manifest entry from stored data. facts runs read under the
 * materialization guard for the entry's document version and the raw-structure capability, and
 * returns null if a MaterializationChangedException is thrown. read checks the version revision
 * and the summary first. It then loads the unit list and report once, and derives sizes, ordered
 * sections and per-section paragraph counts from that single unit list.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.CardSection
import com.dordatro.desktop.core.agent.DocumentCardFacts
import com.dordatro.desktop.core.agent.DocumentCardSource
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.knowledge.ExtractionReportRepository
import com.dordatro.desktop.core.data.knowledge.SummaryRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationChangedException
import com.dordatro.desktop.core.knowledge.revision.MaterializationGuard
import com.dordatro.desktop.core.search.unit.VersionLookup

/**
 * Reads one manifest entry's card facts from stored data. The entry is only accepted when the
 * stored version still has the entry's source revision and the stored summary was produced by
 * the expected summarizer version and is not blank; a change to the materialization while
 * reading yields no facts.
 */
class StoredDocumentCards(
    private val documents: DocumentRepository,
    private val units: UnitRepository,
    private val reports: ExtractionReportRepository,
    private val summaries: SummaryRepository,
    private val versions: VersionLookup,
    private val guard: MaterializationGuard,
    private val summarizerVersion: String,
) : DocumentCardSource {
    override suspend fun facts(entry: SourceManifestEntry): DocumentCardFacts? =
        try {
            // Only the entry's one document version is guarded, and read is the guarded block, so
            // all of its repository lookups fall under the guard.
            guard.guarded(
                listOf(entry.documentVersionId),
                listOf(MaterializationCapability.RAW_STRUCTURE),
            ) { read(entry) }
        } catch (_: MaterializationChangedException) {
            null
        }

    private suspend fun read(entry: SourceManifestEntry): DocumentCardFacts? {
        val version = versions.getVersion(entry.documentVersionId)
        // An absent version, or one now on another source revision, returns null before summaries
        // or units are read.
        if (version?.sourceRevisionId != entry.sourceRevisionId) return null
        // A summary from another summarizer version, or one with whitespace-only text, counts as
        // missing, and the elvis exits read with null.
        val summary =
            summaries.getDocumentSummary(entry.documentVersionId)
                ?.takeIf { it.summarizerVersion == summarizerVersion && it.text.isNotBlank() }
                ?: return null
        val all = units.getUnits(entry.documentVersionId)
        val report = reports.getReport(entry.documentVersionId)
        // The report's page count is null when no report is stored.
        val size = SourceSize.of(all, report?.pageCount)
        // Number of paragraphs directly under each parent unit.
        val paragraphCounts =
            all.filter { it.unitType == UnitType.PARAGRAPH }
                .groupingBy { it.parentUnitId }
                .eachCount()
        // The name falls back to an empty string when no document is found. Counts are direct
        // children only: paragraphs P1 and P2 under S1 and none under S2 give S1 2 and S2 0.
        return DocumentCardFacts(
            name = documents.getDocument(entry.documentId)?.displayName.orEmpty(),
            summary = summary.text,
            sections =
                all.filter { it.unitType == UnitType.SECTION }.sortedBy { it.sequence }
                    .map { section -> CardSection(section.id, section.text, paragraphCounts[section.id] ?: 0) },
            paragraphs = size.paragraphs,
            thousandCharacters = size.thousandCharacters,
            pages = size.pages,
        )
    }
}
