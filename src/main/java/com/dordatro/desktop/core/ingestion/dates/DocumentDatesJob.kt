package com.dordatro.desktop.core.ingestion.dates

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.data.document.DocumentDateStore
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.knowledge.SourceRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.SourceType
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJob
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJobException
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJob
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.core.logging.Logger
import java.net.URI
import java.nio.file.Path
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The document-dates processor — a plain knowledge job that gathers
 * document-date candidates from a version's first content blocks, its internal
 * metadata, and its file and folder names, then stores them.
 *
 * Resume safety: each run REPLACES the version's candidate set wholesale, so a
 * job retried after being interrupted simply redoes its work and never
 * duplicates rows.
 */
@StabilityInferred(parameters = 0)
class DocumentDatesJob(
    private val persistence: ImportPersistencePort,
    private val documents: DocumentRepository,
    private val units: UnitRepository,
    private val sources: SourceRepository,
    private val fileStore: ImportedFileStore,
    private val store: DocumentDateStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    private val logger: Logger,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    /** The version's language if none has been stamped on it yet. */
    private val detectLanguage: (List<String>) -> String? = { null },
) : KnowledgeJob {

    override val type: ProcessingJobType = ProcessingJobType.DOCUMENT_DATES

    // Bumping RULES_VERSION makes versions dated under older rules eligible again in enqueueAll.
    override val processorVersion: Int = RULES_VERSION

    /** Fan-out: one job per version lacking dates under the current rules; returns the number enqueued. */
    suspend fun enqueueAll(jobs: ProcessingJobStore): Int {
        var enqueued = 0
        for (versionId in store.versionsNeedingDates(RULES_VERSION)) {
            if (jobs.enqueue(versionId, ProcessingJobType.DOCUMENT_DATES, RULES_VERSION)) {
                enqueued++
            } else {
                // Not newly enqueued: re-point the existing job at the current rules.
                jobs.resetForReprocessing(versionId, ProcessingJobType.DOCUMENT_DATES, RULES_VERSION)
            }
        }
        if (enqueued > 0) logger.info("document_dates_enqueued", "count" to enqueued)
        // Jobs that were reset rather than newly enqueued are not counted.
        return enqueued
    }

    override suspend fun run(job: ProcessingJob) {
        val version = persistence.getVersion(job.documentVersionId)
            ?: throw KnowledgeJobException(VERSION_MISSING)
        // A missing document is reported with the same code as a missing version.
        val document = documents.getDocument(version.documentId)
            ?: throw KnowledgeJobException(VERSION_MISSING)
        val zone = zone()
        // Today is taken in the injected zone, so at 23:30 UTC a UTC+2 zone already sees the next
        // day.
        val today = LocalDate.ofInstant(clock.instant(), zone)

        // Blank and non-text blocks are dropped first, so they never use up the 40-block header
        // budget or reach language detection.
        val textUnits = units.getUnits(version.id).filter {
            (it.unitType == UnitType.PARAGRAPH || it.unitType == UnitType.SECTION) &&
                it.text.isNotBlank()
        }

        // 1. Document text: the first page only — dates named in a header/first
        //    page, never the whole body.
        val header = headerBlocks(textUnits)
        // A stamped language always wins; the detector runs only when none is stamped, and the
        // default detector yields null.
        val language = version.language ?: detectLanguage(textUnits.map { it.text })
        val headerCandidates = HeaderDateDetector.detect(header, language, today)

        // 2. Internal metadata of the managed copy (file IO off the caller's dispatcher).
        val metadataReading = readMetadata(
            file = fileStore.resolve(version.importedRelativePath),
            extension = document.originalExtension,
            zone = zone,
            today = today,
        )

        // 3. Identity: the file name, then the parent folders of the source file.
        val nameCandidates = buildList {
            // Each rule yields at most one candidate, and null means nothing was found.
            NameDateRules.fromFilename(document.displayName, today)?.let { add(it) }
            NameDateRules.fromFolders(pickedFolders(document.id), today)?.let { add(it) }
        }

        val candidates = headerCandidates + metadataReading.candidates + nameCandidates
        // Even an empty list is stored, which clears candidates left by an earlier run.
        store.replaceCandidates(version.id, candidates)

        logger.info(
            "document_dates_done",
            "versionId" to version.id,
            "candidates" to candidates.size,
            "sources" to candidates.map { it.source.name }.distinct().sorted().joinToString(","),
            "metadataRejected" to metadataReading.rejected,
            "metadataUnreadable" to metadataReading.unreadable,
        )
    }

    /** Texts of the first-page blocks in reading order, at most 40. */
    private fun headerBlocks(textUnits: List<AddressableUnit>): List<String> =
        textUnits
            .filter { (it.pageNumber ?: 1) <= 1 }
            .sortedBy { it.sequence }
            .take(40)
            .map { it.text }

    /** Reads metadata on the IO dispatcher with a time budget. */
    private suspend fun readMetadata(
        file: Path,
        extension: String?,
        zone: ZoneId,
        today: LocalDate,
    ): FileDateReading {
        // Without an extension no reader can be chosen, so the result is NONE rather than
        // UNREADABLE.
        if (extension == null) return FileDateReading.NONE
        return try {
            // The timeout wraps the dispatcher switch, so the budget covers the wait for an IO
            // thread as well as the read itself.
            withTimeout(READ_TIMEOUT_MILLIS) {
                withContext(ioDispatcher) {
                    FileDateReaders.read(file, extension, zone, today)
                }
            }
        } catch (_: TimeoutCancellationException) {
            FileDateReading.UNREADABLE
        }
    }

    /**
     * Parent folder names of the document's last FILE-type source, derived from
     * the source's origin URI. Empty when there is no such source or its URI is
     * not a usable path.
     */
    private suspend fun pickedFolders(documentId: DocumentId): List<String> {
        val sources = sources.getSourcesForDocument(documentId)
        // Last in the order the repository returns them.
        val picked = sources.lastOrNull { it.sourceType == SourceType.FILE } ?: return emptyList()
        val path = runCatching { Path.of(URI(picked.originalUri)) }.getOrNull() ?: return emptyList()
        // Walk up to the filesystem root, then reverse so they read outermost-first.
        return generateSequence(path.parent) { it.parent }
            .mapNotNull { it.fileName?.toString() }
            .toList()
            .asReversed()
    }

    companion object {
        /** Version of the date rules; used as this job's processor version. */
        const val RULES_VERSION = 1

        /** Metadata reads are bounded; a slow read degrades to "unreadable", not stuck. */
        const val READ_TIMEOUT_MILLIS = 10_000L

        const val VERSION_MISSING = "VERSION_MISSING"
    }
}
