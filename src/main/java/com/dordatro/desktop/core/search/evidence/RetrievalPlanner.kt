/*
 * RetrievalPlanner sends each routed question down one of six private retrieval paths, chosen by
 * its intent, and each path returns a Draft holding a status, passages, summaries, warnings and a
 * matched-document count. The paths use DirectSourceReader for locator and label reads,
 * UnitSearchService for exact and exhaustive unit matching, HybridEvidenceSource for semantic
 * retrieval, and SummaryRepository with UnitRepository for stored summaries. EvidenceAssembler
 * turns each of these results into EvidenceItems. Afterwards plan adds extraction-report warnings
 * for the document versions it consulted, caps the warnings and builds the EvidencePack along with
 * a RetrievalSummary derived from the same Draft. Nothing carries over between calls except the
 * shared sentence splitter.
 */
package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.data.knowledge.ExtractionReportRepository
import com.dordatro.desktop.core.data.knowledge.SummaryRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarningKind
import com.dordatro.desktop.core.domain.knowledge.ExtractiveSummary
import com.dordatro.desktop.core.search.intent.QueryIntent
import com.dordatro.desktop.core.search.intent.ResolvedReference
import com.dordatro.desktop.core.search.intent.RoutedQuery
import com.dordatro.desktop.core.search.intent.ScopedDocument
import com.dordatro.desktop.core.search.unit.DirectReadRequest
import com.dordatro.desktop.core.search.unit.DirectReadResult
import com.dordatro.desktop.core.search.unit.DirectSourceReader
import com.dordatro.desktop.core.search.unit.LocatorQuery
import com.dordatro.desktop.core.search.unit.UnitSearchService
import com.dordatro.desktop.core.settings.SummariesConfig
import com.dordatro.desktop.core.summarize.SentenceSplitter

/**
 * Runs the retrieval path chosen by a routed question's intent and
 * returns the bounded evidence pack.
 */
class RetrievalPlanner(
    private val hybrid: HybridEvidenceSource,
    private val reader: DirectSourceReader,
    private val unitSearch: UnitSearchService,
    private val reports: ExtractionReportRepository,
    private val assembler: EvidenceAssembler,
    private val summaries: SummaryRepository,
    private val units: UnitRepository,
    private val summariesConfig: SummariesConfig,
) {

    /**
     * @param targets documents picked for this query: a single one pins
     *   the exhaustive scan, and a semantic document query reads all of
     *   them instead of the resolved reference.
     */
    suspend fun plan(
        query: String,
        routed: RoutedQuery,
        planning: PlanningScope,
        targets: List<DocumentId> = emptyList(),
    ): EvidencePack {
        // The reference also goes to extractionIssues and summarize, so a path that ignores it,
        // such as the brain-wide one, still has its named document's report and name considered.
        val reference = routed.reference
        // The when has no else branch, so it must cover every QueryIntent, and a new intent needs
        // its own path here before this compiles.
        val draft = when (routed.intent) {
            QueryIntent.DIRECT_SOURCE_READ ->
                directRead(reference, planning)
            QueryIntent.EXACT_DOCUMENT_SEARCH ->
                exact(routed, planning)
            QueryIntent.EXHAUSTIVE_DOCUMENT_SEARCH ->
                exhaustive(routed, planning, targets.singleOrNull())
            QueryIntent.SEMANTIC_DOCUMENT_QUERY ->
                semanticInDocument(query, reference, planning, targets)
            QueryIntent.BRAIN_SEMANTIC_QUERY ->
                brainSemantic(query, planning)
            QueryIntent.GLOBAL_SUMMARY ->
                globalSummary(query, planning)
        }
        // Draft warnings come first, so they survive the cap, and extraction issues fill what is
        // left: five draft warnings plus six issues keep all five and the first three issues.
        val warnings = (draft.warnings + extractionIssues(draft, reference, planning))
            .take(MAX_WARNINGS)
        // resolvedReferences holds the reference only when it is not NONE, so it has zero or one
        // element.
        return EvidencePack(
            query = query,
            intent = routed.intent,
            resolvedReferences = listOf(reference).filter { it != ResolvedReference.NONE },
            retrievalStatus = draft.status,
            sourcePassages = draft.items,
            extractiveSummaries = draft.summaries,
            extractionWarnings = warnings,
            summary = summarize(routed.intent, draft, warnings, reference, planning),
        )
    }

    // -- DIRECT_SOURCE_READ ---------------------------------------------

    private suspend fun directRead(
        reference: ResolvedReference,
        planning: PlanningScope,
    ): Draft {
        // The locator is checked before the document, so a missing locator gives
        // NOT_UNIQUELY_IDENTIFIED with no ambiguity warning even when the document is ambiguous.
        val locator = reference.locator
            ?: // Without a locator the location is not uniquely identified.
            return Draft(RetrievalStatus.NOT_UNIQUELY_IDENTIFIED)
        val document = reference.document
            ?: return unresolvedDocument(reference)
        // A brain missing from brainNames yields an empty name rather than failing the read.
        val brainName = planning.brainNames[document.brainId].orEmpty()

        // A null versionId leaves the reader to choose which version to read.
        val result = reader.read(
            DirectReadRequest(
                documentId = document.documentId,
                versionId = null,
                locator = locator,
            ),
        )
        // Each failure case maps to a status and at most one warning; Unavailable carries none.
        return when (result) {
            is DirectReadResult.Found -> {
                // cut reports that the assembler trimmed the passages, and it is merged with the
                // reader's own truncated flag into a single ReadTruncated warning.
                val (items, cut) = assembler.fromDirectRead(result, document, brainName)
                // Reader warnings are wrapped as ExtractionIssue, which lets extractionIssues
                // recognise them and avoid adding the same report warnings a second time.
                val warnings = result.warnings.map { issue(document, it) } +
                    listOfNotNull(
                        EvidenceWarning.ReadTruncated(document.documentId, document.displayName)
                            .takeIf { result.truncated || cut },
                    )
                // A Found read that assembles to no passages is treated as unreadable, but its
                // warnings are kept.
                if (items.isEmpty()) {
                    Draft(RetrievalStatus.UNIT_UNREADABLE, warnings = warnings)
                } else {
                    Draft(RetrievalStatus.OK, items = items, warnings = warnings)
                }
            }
            is DirectReadResult.Unreadable -> Draft(
                RetrievalStatus.UNIT_UNREADABLE,
                warnings = listOf(issue(document, unreadable(result.unit, result.method))),
            )
            is DirectReadResult.NotUniquelyIdentified -> Draft(
                RetrievalStatus.NOT_UNIQUELY_IDENTIFIED,
                warnings = listOf(
                    EvidenceWarning.AmbiguousLocation(
                        document.displayName, result.candidates.size,
                    ),
                ),
            )
            is DirectReadResult.OutOfRange -> Draft(
                RetrievalStatus.NOT_UNIQUELY_IDENTIFIED,
                warnings = listOf(
                    EvidenceWarning.LocationOutOfRange(
                        document.documentId,
                        document.displayName,
                        locator,
                        result.maximum,
                    ),
                ),
            )
            // Out-of-range and ambiguous locations share NOT_UNIQUELY_IDENTIFIED; summarize tells
            // them apart by looking for a LocationOutOfRange warning and reading its maximum.
            DirectReadResult.Unavailable -> Draft(RetrievalStatus.NOT_UNIQUELY_IDENTIFIED)
        }
    }

    // -- EXACT_DOCUMENT_SEARCH ------------------------------------------

    private suspend fun exact(
        routed: RoutedQuery,
        planning: PlanningScope,
    ): Draft {
        // An exact search needs a single document; an ambiguous reference ends here with its
        // candidates listed by unresolvedDocument.
        val document = routed.reference.document ?: return unresolvedDocument(routed.reference)
        // Without a phrase no search is attempted at all.
        val phrase = routed.exactPhrase
            ?: return Draft(RetrievalStatus.NO_INDEXED_MATCH)

        // The search runs inside one document, which is why matchedDocuments is 1 on both success
        // branches below.
        val units = unitSearch.exact(document.documentId, phrase)
        if (units.isNotEmpty()) {
            val items = assembler.fromUnits(units, planning.byId, planning.brainNames)
            return Draft(RetrievalStatus.OK, items = items, matchedDocuments = 1)
        }

        // No unit matched: the phrase is tried as a label address instead.
        val read = reader.read(
            DirectReadRequest(document.documentId, null, LocatorQuery.Label(phrase)),
        )
        // Every other read result, and a Found read with no passages, falls through to
        // NO_INDEXED_MATCH.
        if (read is DirectReadResult.Found) {
            val brainName = planning.brainNames[document.brainId].orEmpty()
            // The truncation flag is dropped on this path, so it never produces a ReadTruncated
            // warning.
            val (items, _) = assembler.fromDirectRead(read, document, brainName)
            if (items.isNotEmpty()) {
                return Draft(RetrievalStatus.OK, items = items, matchedDocuments = 1)
            }
        }
        return Draft(RetrievalStatus.NO_INDEXED_MATCH)
    }

    // -- EXHAUSTIVE_DOCUMENT_SEARCH -------------------------------------

    private suspend fun exhaustive(
        routed: RoutedQuery,
        planning: PlanningScope,
        target: DocumentId?,
    ): Draft {
        // An ambiguous reference blocks the scan only when no single target settles it.
        if (routed.reference.isAmbiguous && target == null) {
            return unresolvedDocument(routed.reference)
        }
        // An explicit target wins over the resolved reference; with
        // neither, the whole scope is scanned.
        val result = unitSearch.exhaustive(
            brainIds = planning.scope.brainIds,
            terms = routed.searchTerms,
            documentId = target ?: routed.reference.document?.documentId,
            within = planning.restrictTo,
        )
        // A search with no matching documents stops here before any assembly.
        if (result.documents.isEmpty()) {
            return Draft(RetrievalStatus.NO_INDEXED_MATCH)
        }

        // Units from every matched document are flattened in the order the search returned the
        // documents.
        val items = assembler.fromUnits(
            units = result.documents.flatMap { it.units },
            documents = planning.byId,
            brainNames = planning.brainNames,
        )
        // A truncated scan still reports what it found, with a warning.
        val warnings = if (result.truncated) {
            // The omitted count is reported as one more than the number shown: with 4 documents
            // shown, matchedDocuments is 5.
            listOf(
                EvidenceWarning.MatchesOmitted(
                    matchedDocuments = result.documents.size + 1,
                    shownDocuments = result.documents.size,
                ),
            )
        } else {
            emptyList()
        }
        // Matched documents can still assemble to no items; the status is then NO_INDEXED_MATCH,
        // but the omission warning is kept.
        val status = if (items.isEmpty()) RetrievalStatus.NO_INDEXED_MATCH else RetrievalStatus.OK
        // matchedDocuments here sums each document's matchCount rather than counting distinct
        // documents as the semantic paths do.
        return Draft(
            status = status,
            items = items,
            warnings = warnings,
            matchedDocuments = result.documents.sumOf { it.matchCount },
        )
    }

    // -- SEMANTIC_DOCUMENT_QUERY ----------------------------------------

    private suspend fun semanticInDocument(
        query: String,
        reference: ResolvedReference,
        planning: PlanningScope,
        targets: List<DocumentId>,
    ): Draft {
        // Explicit targets take precedence; the reference document is used only when the target
        // list is empty.
        val documents = targets.ifEmpty { listOfNotNull(reference.document?.documentId) }
        if (documents.isEmpty()) {
            return unresolvedDocument(reference)
        }
        val items = hybrid.retrieve(
            scope = planning.scope,
            query = query,
            documentIds = documents,
            preference = planning.preference,
        )
        if (items.isEmpty()) {
            return Draft(RetrievalStatus.NO_INDEXED_MATCH)
        }
        // The matched count is the number of distinct documents among the hits.
        return Draft(
            RetrievalStatus.OK,
            items = items,
            matchedDocuments = items.map { it.source.documentId }.distinct().size,
        )
    }

    // -- BRAIN_SEMANTIC_QUERY -------------------------------------------

    private suspend fun brainSemantic(
        query: String,
        planning: PlanningScope,
    ): Draft {
        // A null restriction is passed through as null documentIds, so retrieval covers the whole
        // scope.
        val restrictTo = planning.restrictTo?.toList()
        val items = hybrid.retrieve(
            scope = planning.scope,
            query = query,
            documentIds = restrictTo,
            preference = planning.preference,
        )
        if (items.isEmpty()) {
            return Draft(RetrievalStatus.NO_INDEXED_MATCH)
        }
        val documents = items.map { it.source.documentId }.distinct().size
        // Summaries of the sections the hits belong to, labelled after them.
        val sections = sectionSummariesFor(items, planning, firstLabel = items.size + 1)
        return Draft(
            RetrievalStatus.OK,
            items = items,
            matchedDocuments = documents,
            summaries = sections,
        )
    }

    /**
     * Summaries of the sections the retrieved passages belong to, at most
     * [SummariesConfig.maxInPack] of them.
     */
    private suspend fun sectionSummariesFor(
        items: List<EvidenceItem>,
        planning: PlanningScope,
        firstLabel: Int,
    ): List<EvidenceItem> {
        // A maxInPack of zero or less turns section summaries off before any repository call is
        // made.
        if (summariesConfig.maxInPack <= 0) return emptyList()
        // A single batch call maps each chunk id to the unit ids it covers.
        val chunkUnits = units.getUnitIdsForChunks(items.flatMap { it.contributingChunkIds })
        // Units reached through chunks are merged with units cited directly, deduplicated in order
        // of first appearance.
        val unitIds = items.flatMap { item ->
            item.contributingChunkIds.flatMap { id -> chunkUnits[id].orEmpty() } +
                item.contributingUnitIds
        }.distinct()
        if (unitIds.isEmpty()) return emptyList()
        // Units the repository does not return are dropped, and each remaining unit's parentUnitId
        // is taken as its section.
        val unitsById = units.getUnits(unitIds).associateBy { it.id }
        val sectionIds = unitIds.mapNotNull { unitsById[it]?.parentUnitId }.distinct()
        // Section summaries are read per document version.
        val sectionUnits = units.getUnits(sectionIds).associateBy { it.id }
        val result = ArrayList<EvidenceItem>()
        val chosen = LinkedHashSet<ExtractiveSummary>()
        // Sections whose unit was not found are grouped under a null version, and the loop skips
        // them.
        val versions = sectionIds.groupBy { id -> sectionUnits[id]?.documentVersionId }

        for ((versionId, ids) in versions) {
            if (versionId == null) continue
            // The LinkedHashSet keeps repository order and drops repeated summaries; summaries
            // with blank text are discarded first.
            chosen.addAll(summaries.getSectionSummaries(versionId, ids).filter { it.text.isNotBlank() })
        }
        // The cap is applied before the section and document checks, so skipped summaries can
        // leave fewer than maxInPack in the result.
        for (summary in chosen.take(summariesConfig.maxInPack)) {
            val section = summary.unitId?.let(sectionUnits::get) ?: continue
            val document = planning.byId[section.documentId] ?: continue
            assembler.fromSummary(
                summary = summary,
                text = summary.text,
                document = document,
                brainName = planning.brainNames[document.brainId].orEmpty(),
                label = firstLabel + result.size,
            )?.let { result.add(it) }
        }
        return result
    }

    // -- GLOBAL_SUMMARY ---------------------------------------------------

    private suspend fun globalSummary(
        query: String,
        planning: PlanningScope,
    ): Draft {
        // There is one document summary per scoped version, and a blank summary counts as
        // unavailable.
        val available = planning.documents.mapNotNull { document ->
            summaries.getDocumentSummary(document.versionId)
                ?.takeIf { it.text.isNotBlank() }
                ?.let { document to it }
        }
        // missing counts documents that have no summary or only a blank one.
        val missing = planning.documents.size - available.size
        val warnings = ArrayList<EvidenceWarning>()
        if (missing > 0) warnings.add(EvidenceWarning.SummariesUnavailable(missing))

        // The fallback keeps the SummariesUnavailable warning alongside the chunk results.
        if (available.isEmpty()) {
            // No document summary is available; retrieval answers from chunks.
            val items = hybrid.retrieve(
                scope = planning.scope,
                query = query,
                documentIds = planning.restrictTo?.toList(),
                preference = planning.preference,
            )
            return Draft(
                status = if (items.isEmpty()) RetrievalStatus.NO_INDEXED_MATCH else RetrievalStatus.OK,
                items = items,
                warnings = warnings,
                matchedDocuments = items.map { it.source.documentId }.distinct().size,
            )
        }

        // Over the character budget, each summary is condensed to its
        // first sentence.
        val totalCharacters = available.sumOf { it.second.text.length }
        // Condensing applies to every summary or to none: with a limit of 1000, three
        // 400-character summaries total 1200, so all three are cut to their first sentence.
        val condensed = totalCharacters > summariesConfig.maxGlobalCharacters
        if (condensed) {
            warnings.add(EvidenceWarning.SummariesCondensed(documentCount = available.size))
        }
        val items = ArrayList<EvidenceItem>(available.size)
        for ((document, summary) in available) {
            val text = if (condensed) firstSentenceOf(summary.text) else summary.text
            assembler.fromSummary(
                summary = summary,
                text = text,
                document = document,
                brainName = planning.brainNames[document.brainId].orEmpty(),
                label = items.size + 1,
            )?.let { items.add(it) }
        }
        // The status is OK even if the assembler rejected every summary; this path returns
        // summaries only and no passages.
        return Draft(
            status = RetrievalStatus.OK,
            warnings = warnings,
            matchedDocuments = items.size,
            summaries = items,
        )
    }

    private val firstSentence = SentenceSplitter(1)

    /** The first sentence of [text], or a bounded prefix when none can be split. */
    private fun firstSentenceOf(text: String): String =
        firstSentence.split(text, null).firstOrNull()?.text ?: text.take(CONDENSED_FALLBACK_CHARS)

    // -- shared ---------------------------------------------------------

    private fun unresolvedDocument(reference: ResolvedReference): Draft =
        Draft(
            RetrievalStatus.NOT_UNIQUELY_IDENTIFIED,
            warnings = if (reference.candidates.size > 1) {
                // The ambiguity warning needs two or more candidates; with one or none, only the
                // status is returned.
                listOf(EvidenceWarning.AmbiguousDocument(reference.candidates.map { it.displayName }))
            } else {
                emptyList()
            },
        )

    private fun issue(document: ScopedDocument, warning: ExtractionWarning) =
        EvidenceWarning.ExtractionIssue(
            documentId = document.documentId,
            documentDisplayName = document.displayName,
            warning = warning,
        )

    /** Why a unit carried no text, as an extraction warning for its page. */
    private fun unreadable(unit: AddressableUnit, method: ExtractionMethod): ExtractionWarning {
        // FAILED takes priority over the image check, so a failed page that has images is still
        // reported as PAGES_FAILED.
        val kind = when {
            method == ExtractionMethod.FAILED -> ExtractionWarningKind.PAGES_FAILED
            unit.hasImages -> ExtractionWarningKind.PAGES_IMAGES_WITHOUT_TEXT
            else -> ExtractionWarningKind.PAGES_WITHOUT_TEXT
        }
        // The range covers only the unit's page, so pagesInRange counts it as one page when that
        // page is known.
        return ExtractionWarning(kind, unit.pageNumber, unit.pageNumber)
    }

    /**
     * Extraction problems of the documents consulted by this query that
     * the draft does not already report.
     */
    private suspend fun extractionIssues(
        draft: Draft,
        reference: ResolvedReference,
        planning: PlanningScope,
    ): List<EvidenceWarning> {
        // Versions cited by the evidence come first and the reference version last, with at most
        // six reports looked up.
        val versionIds = (
            draft.all.map { it.source.documentVersionId }.distinct() +
                listOfNotNull(reference.document?.versionId)
            ).distinct().take(MAX_REPORTED_DOCUMENTS)

        // The comparison uses ExtractionWarning equality, so a warning the direct read already
        // reported is not repeated.
        val already = draft.warnings
            .filterIsInstance<EvidenceWarning.ExtractionIssue>()
            .map { it.warning }
            .toSet()

        return buildList {
            for (versionId in versionIds) {
                // Versions without a stored report are skipped.
                val report = reports.getReport(versionId) ?: continue
                // Identity is taken from the planning scope if possible, otherwise rebuilt from a
                // cited item; a version found in neither is skipped.
                val document = planning.documents.find { it.versionId == versionId }
                    ?: draft.all.find { it.source.documentVersionId == versionId }?.let { item ->
                        ScopedDocument(item.source.documentId, item.brainId, versionId, item.source.documentDisplayName)
                    }
                    ?: continue
                // Warnings are not capped per document; only the cap in plan bounds the total.
                report.warnings
                    // Unknown page counts are not reported.
                    .filter { it !in already && it.kind != ExtractionWarningKind.PAGE_COUNT_UNKNOWN }
                    .forEach { warning ->
                        add(
                            EvidenceWarning.ExtractionIssue(
                                document.documentId, document.displayName, warning,
                            ),
                        )
                    }
            }
        }
    }

    private fun summarize(
        intent: QueryIntent,
        draft: Draft,
        warnings: List<EvidenceWarning>,
        reference: ResolvedReference,
        planning: PlanningScope,
    ): RetrievalSummary {
        // Scope-wide intents read the whole scope even when a document is named.
        val scopeWide = intent == QueryIntent.BRAIN_SEMANTIC_QUERY ||
            intent == QueryIntent.GLOBAL_SUMMARY
        // Scope-wide intents never count as document-scoped, so for them no document name is
        // shown.
        val documentScoped = reference.document != null && !scopeWide

        // Documents cited by the evidence, else the named document or the scope.
        val documentsRead = when {
            // Cited documents are counted first: three items from two documents give 2.
            draft.all.isNotEmpty() -> draft.all.map { it.source.documentId }.distinct().size
            documentScoped -> 1
            else -> planning.documents.size
        }
        // The count sums the page ranges of the extraction issues that survived the cap, so issues
        // cut by MAX_WARNINGS are not counted.
        val omitted = warnings
            .filterIsInstance<EvidenceWarning.ExtractionIssue>()
            .sumOf { it.warning.pagesInRange() }

        return RetrievalSummary(
            intent = intent,
            status = draft.status,
            passageCount = draft.items.size,
            documentCount = documentsRead,
            documentDisplayName = reference.document?.displayName.takeIf { documentScoped },
            locator = reference.locator,
            unreadablePages = omitted,
            ambiguousCandidates = reference.candidates.size,
            outOfRangeMaximum = warnings
                .filterIsInstance<EvidenceWarning.LocationOutOfRange>()
                .firstOrNull()?.maximum,
            matchedDocuments = draft.matchedDocuments,
            summaryCount = draft.summaries.size,
        )
    }

    /**
     * A missing first page counts as 0 pages and a missing last page as a single page; a range
     * such as 3 to 5 gives 3, and a reversed range gives 0.
     */
    private fun ExtractionWarning.pagesInRange(): Int {
        val first = this.firstPage ?: return 0
        val last = this.lastPage ?: first
        return (last - first + 1).coerceAtLeast(0)
    }

    /**
     * Draft is the intermediate result each path returns, which plan then completes with
     * extraction warnings and a summary.
     */
    private class Draft(
        val status: RetrievalStatus,
        val items: List<EvidenceItem> = emptyList(),
        val warnings: List<EvidenceWarning> = emptyList(),
        val matchedDocuments: Int = 0,
        /** Summaries included as evidence. */
        val summaries: List<EvidenceItem> = emptyList(),
    ) {
        /** Everything citable from this draft, chunk evidence plus summaries. */
        val all: List<EvidenceItem> get() = items + summaries
    }

    private companion object {
        /**
         * This is the upper bound on warnings in a pack, applied after the extraction issues have
         * been added.
         */
        const val MAX_WARNINGS = 8
        /**
         * This caps the number of document versions whose extraction reports are read for each
         * query.
         */
        const val MAX_REPORTED_DOCUMENTS = 6

        /** Condensed global answers fall back to this prefix without sentences. */
        const val CONDENSED_FALLBACK_CHARS = 200
    }
}
