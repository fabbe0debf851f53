package com.dordatro.desktop.core.summarize

import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.knowledge.SummaryRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.SummaryId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractiveSummary
import com.dordatro.desktop.core.domain.knowledge.SummaryLevel
import com.dordatro.desktop.core.domain.knowledge.SummaryMethod
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJob
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJobException
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJob
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SummariesConfig
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant

/**
 * Build the version's extractive summaries: one per SECTION over its own paragraphs, plus a document
 * summary over the non-blank section summaries, or over the paragraphs when there are none. Versions still
 * lacking summaries are queued by [enqueueAll].
 *
 * Incremental: every summary stores a `sourceHash` (a hash of its source units' content hashes), so
 * unchanged sections — matched across document versions — reuse their summary instead of being recomputed.
 */
class SummarizeJob(
    private val persistence: ImportPersistencePort,
    private val units: UnitRepository,
    private val summaries: SummaryRepository,
    private val summarizer: ExtractiveSummarizer,
    private val config: SummariesConfig,
    private val summarizerVersion: String,
    private val clock: Clock,
    private val logger: Logger,
    /** Language of the text when the version has none recorded, detected from the unit texts.
     *  Defaults to no detection (null language). */
    private val detectLanguage: (List<String>) -> String? = { null },
) : KnowledgeJob {

    override val type = ProcessingJobType.SUMMARIZE

    override val processorVersion = PROCESSOR_VERSION

    /**
     * Queue a summarize job for every version still lacking summaries for [summarizerVersion]; a job that
     * already exists is reset for reprocessing instead. Returns the number of newly enqueued jobs.
     */
    suspend fun enqueueAll(store: ProcessingJobStore): Int {
        var enqueued = 0
        for (versionId in summaries.listVersionsNeedingSummaries(summarizerVersion)) {
            // enqueue returns false when a job for this version and type already exists. That job
            // is reset instead, so the returned count includes only new jobs.
            if (store.enqueue(versionId, type, processorVersion)) enqueued++ else store.resetForReprocessing(versionId, type, processorVersion)
        }
        if (enqueued > 0) logger.info("summarize_enqueued", "count" to enqueued)
        return enqueued
    }

    override suspend fun run(job: ProcessingJob) {
        // A missing version fails the job rather than producing empty summaries.
        val version = persistence.getVersion(job.documentVersionId) ?: throw KnowledgeJobException(VERSION_MISSING)
        val allUnits = units.getUnits(version.id)
        val sections = allUnits.filter { it.unitType == UnitType.SECTION }.sortedBy { it.sequence }
        val sectionById = sections.associateBy { it.id }
        val paragraphs = allUnits.filter {
            it.unitType == UnitType.PARAGRAPH && it.text.isNotBlank() &&
                !isHeadingEcho(it, sectionById[it.parentUnitId])
        }
        val reusable = reusablePool(version)
        // One timestamp is shared by every row written in this run.
        val now = clock.instant()
        // Every summary of this version shares its language: the recorded one, else the detected one.
        val language = version.language ?: detectLanguage(
            allUnits
                .filter { it.unitType == UnitType.PARAGRAPH || it.unitType == UnitType.SECTION }
                .filter { it.text.isNotBlank() }
                .map { it.text },
        )

        var reused = 0
        val sectionRows = sections.mapNotNull { section ->
            val own = paragraphs.filter { it.parentUnitId == section.id }
            // A section with no remaining paragraphs gets no summary row at all.
            if (own.isEmpty()) return@mapNotNull null
            val hash = hashOf(own)
            // Reuse is keyed only by level and the hash of the section's paragraphs. A section
            // whose paragraphs are unchanged keeps its summary even if it moved or was renamed.
            // The copy takes a fresh id because all of the version's rows are replaced below.
            val prev = reusable[SummaryLevel.SECTION to hash]
            if (prev != null) {
                reused++
                prev.copy(id = SummaryId.random(), documentVersionId = version.id, unitId = section.id, createdAt = now)
            } else {
                val result = summarizer.summarize(own.map { it.text }, language, config.sectionSummaryMaxChars)
                row(version.id, section.id, SummaryLevel.SECTION, result, own.map { it.id }, hash, now)
            }
        }

        // Document level: summarize the non-blank section summaries, or the paragraphs when there are none.
        val docHash = hashOf(paragraphs)
        // docHash covers the filtered paragraphs, not the section summaries. The document row is
        // reused whenever those paragraphs' content hashes match in the same order.
        val docRow = reusable[SummaryLevel.DOCUMENT to docHash]?.let {
            reused++
            it.copy(id = SummaryId.random(), documentVersionId = version.id, unitId = null, createdAt = now)
        } ?: run {
            // Falls back to the raw paragraphs when no section produced a row, or when every
            // section summary is blank.
            val sources = sectionRows.map { it.text }.filter { it.isNotBlank() }.ifEmpty { paragraphs.map { it.text } }
            val result = summarizer.summarize(sources, language, config.documentSummaryMaxChars)
            row(version.id, null, SummaryLevel.DOCUMENT, result, paragraphs.map { it.id }, docHash, now)
        }

        // The reusable pool was read before this call, so the old rows can be copied before they
        // are replaced.
        summaries.replaceSummaries(version.id, sectionRows + docRow, summarizerVersion)
        logger.info(
            "summarize_done", "versionId" to version.id, "sectionSummaries" to sectionRows.size,
            "reused" to reused, "documentSentences" to docRow.sentenceCount, "method" to docRow.method.name,
        )
    }

    /**
     * Reusable summaries keyed by (level, sourceHash): the version's own rows plus those of the newest other
     * version of the document, restricted to the current summarizer version.
     */
    private suspend fun reusablePool(version: DocumentVersion): Map<Pair<SummaryLevel, String>, ExtractiveSummary> {
        val own = summaries.getSummariesForVersion(version.id)
        val previousVersion = persistence.listVersions(version.documentId)
            .filter { it.id != version.id }.maxByOrNull { it.createdAt }
        val previous = previousVersion?.let { summaries.getSummariesForVersion(it.id) }.orEmpty()
        // Own rows come after the previous version's rows, so on a key clash associateBy keeps
        // this version's own summary. Rows from another summarizerVersion are never reused.
        return (previous + own).filter { it.summarizerVersion == summarizerVersion }.associateBy { it.level to it.sourceHash }
    }

    // A result with zero sentences is recorded as LEXRANK whatever method the summarizer reported.
    private fun row(
        versionId: DocumentVersionId,
        sectionId: UnitId?,
        level: SummaryLevel,
        result: ExtractiveSummarizer.Result,
        sourceUnitIds: List<UnitId>,
        sourceHash: String,
        now: Instant,
    ): ExtractiveSummary = ExtractiveSummary(
        id = SummaryId.random(),
        documentVersionId = versionId,
        unitId = sectionId,
        level = level,
        method = if (result.sentenceCount == 0) SummaryMethod.LEXRANK else result.method,
        text = result.text,
        sourceUnitIds = sourceUnitIds,
        sourceHash = sourceHash,
        sentenceCount = result.sentenceCount,
        summarizerVersion = summarizerVersion,
        createdAt = now,
    )

    /**
     * Skip a PARAGRAPH that merely repeats its section's heading: stripped of leading markdown `#` markers
     * and whitespace, it equals the heading text (ignoring case; equality, not containment).
     */
    private fun isHeadingEcho(paragraph: AddressableUnit, section: AddressableUnit?): Boolean {
        if (section == null) return false
        // Any mix of leading '#', spaces and tabs is stripped. For example, "## Intro" matches a
        // heading of "intro".
        val line = paragraph.text.trimStart('#', ' ', '\t').trim()
        return line.equals(section.text.trim(), ignoreCase = true)
    }

    /** Content fingerprint of a unit set — hex SHA-256 over the units' contentHash strings in order. */
    private fun hashOf(units: List<AddressableUnit>): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        // The content hashes are fed in list order with no separator, so reordering the paragraphs
        // changes the fingerprint.
        units.forEach { digest.update(it.contentHash.toByteArray(Charsets.UTF_8)) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val PROCESSOR_VERSION = 1
        const val ALGORITHM = "lexrank-1"
        private const val VERSION_MISSING = "VERSION_MISSING"

        /** Summarizer version for an embedding model, e.g. "lexrank-1:<embeddingModelId>". */
        fun versionFor(embeddingModelId: String): String = "$ALGORITHM:$embeddingModelId"
    }
}
