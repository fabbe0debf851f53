/*
 * Runs the knowledge background jobs end to end on one imported document. All jobs share one
 * SQLDelight job store. enqueueAll records a pending job for each version that needs one, and
 * KnowledgeJobRunner, once started, takes jobs from the store and runs them on its scope. The test
 * then polls the store until every job reaches a final status and reads each job's output from its
 * repository. A second test drives EmbeddingBackfill directly, against a model whose availability
 * the test switches on.
 */
package com.dordatro.desktop.core.knowledge.jobs

import com.dordatro.desktop.core.data.document.SqlDelightDocumentDateRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightPiiRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightProcessingJobStore
import com.dordatro.desktop.core.data.knowledge.SqlDelightSummaryRepository
import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.embedding.EmbeddingBackfill
import com.dordatro.desktop.core.embedding.InstalledEmbeddingModel
import com.dordatro.desktop.core.embedding.SqlDelightEmbeddingIndex
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.ingestion.dates.DocumentDatesJob
import com.dordatro.desktop.core.ingestion.structure.StructureUpgradeJob
import com.dordatro.desktop.core.ocr.OcrUnitJob
import com.dordatro.desktop.core.pii.NoLanguageRouter
import com.dordatro.desktop.core.pii.PiiDetectJob
import com.dordatro.desktop.core.pii.PiiDetectorStack
import com.dordatro.desktop.core.pii.RegexPiiDetector
import com.dordatro.desktop.core.pii.SpanMerger
import com.dordatro.desktop.core.settings.KnowledgeConfig
import com.dordatro.desktop.core.summarize.ExtractiveSummarizer
import com.dordatro.desktop.core.summarize.SummarizeJob
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The background jobs, registered with the runner as `buildDocumentComponents` registers them. */
class BackgroundJobsTest {
    private val rig = DocumentRig()
    private val config = KnowledgeConfig()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of the scope. The
     * scope is cancelled in close, after the runner.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val jobStore = SqlDelightProcessingJobStore(rig.db, rig.clock, rig.io, rig.lock)
    private val pii = SqlDelightPiiRepository(rig.db, rig.io, rig.logger, rig.lock, rig.recorder)
    private val summaries = SqlDelightSummaryRepository(rig.db, rig.io, rig.logger, rig.lock)
    private val dates = SqlDelightDocumentDateRepository(rig.db, rig.io, rig.lock, rig.clock, true)
    private val structureUpgrade = StructureUpgradeJob(rig.persistence, rig.repository, rig.extraction, rig.fileStore, rig.io, rig.logger)
    /**
     * Detection uses the regex detector only, with a merger that applies the configured minimum
     * score and organization setting. With no language router, language-specific detection stays
     * off.
     */
    private val detectJob = PiiDetectJob(
        persistence = rig.persistence,
        documents = rig.repository,
        units = rig.structure,
        spans = pii,
        dictionary = pii,
        stack = PiiDetectorStack(RegexPiiDetector(config.pii.patterns), { null }, SpanMerger(config.pii.minScore, config.pii.hideOrganizations)),
        languageRouter = NoLanguageRouter,
        logger = rig.logger,
    )
    private val summarizeJob = SummarizeJob(
        rig.persistence, rig.structure, summaries,
        ExtractiveSummarizer(rig.embeddingModel, config.summaries), config.summaries,
        SummarizeJob.versionFor(rig.embeddingModel.descriptor.id), rig.clock, rig.logger,
    )
    private val ocrJob = OcrUnitJob(
        rig.persistence, rig.repository, rig.structure, rig.structure, rig.fileStore, rig.extraction, rig.indexers,
        rig.ocrEngine, config.ocr, rig.io, rig.logger,
    )
    private val datesJob = DocumentDatesJob(rig.persistence, rig.repository, rig.structure, rig.sources, rig.fileStore, dates, rig.io, rig.clock, rig.logger)
    /**
     * Every job is registered here, but none runs until start is called, so tests must enqueue
     * first.
     */
    private val runner = KnowledgeJobRunner(jobStore, listOf(structureUpgrade, detectJob, summarizeJob, ocrJob, datesJob), scope, Dispatchers.Default, rig.logger)

    @AfterTest
    fun close() {
        // The runner is closed first, then its scope, then the rig whose database the jobs use.
        runner.close()
        scope.cancel()
        rig.close()
    }

    /**
     * Polls the store every 20 ms and returns the job once it is DONE or FAILED. A job that is
     * absent or still pending keeps the loop going. After 30 seconds withTimeout throws
     * TimeoutCancellationException, which fails the test.
     */
    private suspend fun finished(version: DocumentVersionId, type: ProcessingJobType): ProcessingJob = withTimeout(30_000) {
        while (true) {
            val job = jobStore.get(version, type)
            if (job != null && (job.status == ProcessingJobStatus.DONE || job.status == ProcessingJobStatus.FAILED)) return@withTimeout job
            delay(20)
        }
        // A while(true) loop has type Unit in Kotlin, so the lambda needs a final expression of
        // type Nothing to count as returning a ProcessingJob.
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    /**
     * Expects exactly one document in the brain with exactly one version; single() throws
     * otherwise.
     */
    private suspend fun version(): DocumentVersion = rig.persistence.listVersions(rig.documents(brainId).single().id).single()

    /**
     * Properties are initialized in declaration order, so this runs after the rig above; version()
     * reads it only when a test runs.
     */
    private val brainId = rig.brain()

    @Test
    fun `structure, PII spans, summaries, dates and OCR run over an imported document`() = runBlocking {
        val pdf = rig.root.resolve("in").resolve("memo.pdf").also { java.nio.file.Files.createDirectories(it.parent) }
        // The first page holds a content date and an email address for the date and PII jobs. The
        // second page is image-only, for the OCR job.
        TestFiles.pdf(pdf, "Date: 12 March 2024. Write to ada@example.org about the orchard harvest.", imageOnlyPage = "Scanned page")
        rig.finalStages(rig.importDocuments.importFiles(brainId, listOf(pdf)))
        val version = version()
        // An older structure version makes the upgrade job pick the version up again.
        rig.db.documentQueries.updateStructureVersion(0, version.id.value)

        // Each enqueueAll returns how many versions it queued. A count of one for each shows that
        // the single version qualifies for every job, including the structure upgrade, because of
        // the reset above.
        assertEquals(1, structureUpgrade.enqueueAll(jobStore))
        assertEquals(1, detectJob.enqueueAll(jobStore))
        assertEquals(1, summarizeJob.enqueueAll(jobStore))
        assertEquals(1, ocrJob.enqueueAll(jobStore))
        assertEquals(1, datesJob.enqueueAll(jobStore))
        runner.start()

        // OCR is left out of this loop because it is expected to fail.
        for (type in listOf(ProcessingJobType.STRUCTURE_UPGRADE, ProcessingJobType.PII_DETECT, ProcessingJobType.SUMMARIZE, ProcessingJobType.DOCUMENT_DATES)) {
            assertEquals(ProcessingJobStatus.DONE, finished(version.id, type).status, "$type")
        }
        assertEquals(DocumentVersion.CURRENT_STRUCTURE_VERSION, rig.persistence.getVersion(version.id)!!.structureVersion)
        // The EMAIL span comes from the regex detector matching the address in the page text.
        assertTrue(pii.getSpansForVersion(version.id).any { it.category == PiiCategory.EMAIL })
        assertNotNull(summaries.getDocumentSummary(version.id))
        // The "Date:" line at the top of the text makes the content header the chosen date source.
        assertEquals(DateSource.CONTENT_HEADER, dates.datesFor(listOf(version.id)).getValue(version.id).documentDate?.source)
        // Without OCR assets the image-only page waits, as the job decides, for an engine.
        val ocr = finished(version.id, ProcessingJobType.OCR_UNIT)
        assertEquals(ProcessingJobStatus.FAILED to OcrUnitJob.OCR_UNAVAILABLE, ocr.status to ocr.failureCode)
    }

    @Test
    fun `the embeddings backfill fills ready versions without vectors once the model is there`() = runBlocking {
        rig.finalStages(rig.importDocuments.importFiles(brainId, listOf(TestFiles.write(rig.root.resolve("in"), "a.txt", "rocket launch"))))
        val version = version()
        // Removing the vectors leaves a ready version without embeddings, which is the case
        // backfill looks for.
        rig.db.embeddingQueries.deleteEmbeddingsForVersion(rig.embeddingModel.descriptor.id, version.id.value)
        // A model of its own, so its files can be missing at first: the rig's is loaded already.
        var installed = false
        // The installed flag is read through the lambda each time it is checked, so setting it
        // later makes the same model's files available.
        val model = DocumentRig.writeTestModel(rig.root.resolve("model2")) { installed }
        val index = SqlDelightEmbeddingIndex(rig.db, rig.io, rig.logger, rig.lock, InstalledEmbeddingModel(model, "sha"), rig.clock)
        val backfill = EmbeddingBackfill(rig.db, rig.lock, rig.io, rig.logger, index, model.descriptor)

        // Before the model is installed, backfill does nothing and reports the model unavailable.
        // Once it is installed, one run rebuilds the single version and writes one embedding row
        // for it.
        assertIs<EmbeddingBackfill.Outcome.ModelUnavailable>(backfill.run())
        installed = true
        assertEquals(1, backfill.run().rebuiltVersions)
        assertEquals(1L, rig.db.embeddingQueries.countEmbeddingsForVersion(version.id.value, rig.embeddingModel.descriptor.id).executeAsOne())
    }
}
