package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.assets.AssetPurpose
import com.dordatro.desktop.core.assets.ReloadableAsset
import com.dordatro.desktop.core.data.autosync.AutoSyncRepository
import com.dordatro.desktop.core.data.document.DocumentDateStore
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.knowledge.ExtractionReportRepository
import com.dordatro.desktop.core.data.knowledge.LocatorRepository
import com.dordatro.desktop.core.data.knowledge.SourceRepository
import com.dordatro.desktop.core.data.knowledge.SummaryRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.embedding.EmbeddingBackfill
import com.dordatro.desktop.core.embedding.EmbeddingModel
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.ingestion.dates.DocumentDatesJob
import com.dordatro.desktop.core.ingestion.recovery.ImportRecovery
import com.dordatro.desktop.core.ingestion.structure.StructureUpgradeJob
import com.dordatro.desktop.core.ingestion.web.WebPageFetcher
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJobRunner
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.revision.SourceRevisionBackfill
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.ocr.OcrEngine
import com.dordatro.desktop.core.ocr.OcrUnitJob
import com.dordatro.desktop.core.platform.FilePicker
import com.dordatro.desktop.core.search.SearchService
import com.dordatro.desktop.core.search.unit.DirectSourceReader
import com.dordatro.desktop.core.search.unit.UnitSearchService
import com.dordatro.desktop.core.settings.KnowledgeConfig
import com.dordatro.desktop.core.summarize.SummarizeJob
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocumentComponents(
    val repository: DocumentRepository,
    val dateRepository: DocumentDateStore,
    // Date derivation job; when null, its re-enqueue steps are skipped.
    private val datesJob: DocumentDatesJob? = null,
    // Its finished events queue the import follow-ups; null disables that listener.
    private val importActivity: ImportActivityTracker? = null,
    val useCases: DocumentUseCases,
    val recovery: ImportRecovery,
    val filePicker: FilePicker,
    val searchService: SearchService,
    val embeddingModel: EmbeddingModel,
    val fileStore: ImportedFileStore,
    val importPersistence: ImportPersistencePort,
    val indexers: DocumentIndexers,
    val unitRepository: UnitRepository,
    val locatorRepository: LocatorRepository,
    val reportRepository: ExtractionReportRepository,
    val sourceRepository: SourceRepository,
    val directSourceReader: DirectSourceReader,
    val unitSearch: UnitSearchService,
    val knowledgeConfig: KnowledgeConfig,
    val summaries: SummaryRepository,
    val summarizeJob: SummarizeJob,
    // Persistent background-work queue and the runner that drains it.
    val jobStore: ProcessingJobStore,
    val jobs: KnowledgeJobRunner,
    // Backfill structured extraction metadata for the corpus (see StructureUpgradeJob).
    val structureUpgrade: StructureUpgradeJob,
    // Runs first in [startBackgroundJobs], before any job is enqueued.
    val revisionBackfill: SourceRevisionBackfill,
    // Run by the embedding backfill lane ([startEmbeddingBackfill]).
    val embeddingBackfill: EmbeddingBackfill,
    // PII detection and its reloadable assets.
    val pii: PiiComponents,
    private val jobScope: CoroutineScope,
    // OCR job; null when OCR is unavailable.
    val ocrJob: OcrUnitJob? = null,
    // Reloadable OCR engine closed by this composition; null when unavailable.
    private val ocrEngine: ReloadableAsset<OcrEngine>? = null,
    // Optional logger for follow-up, backfill and asset-reload events.
    private val logger: Logger? = null,
    // HTTP client closed by [close].
    private val webFetchClient: HttpClient? = null,
    val autoSyncRepository: AutoSyncRepository? = null,
    val webFetcher: WebPageFetcher? = null,
) : AutoCloseable {
    // Ensures the import-finished listener is registered only once.
    private val importListenerStarted = AtomicBoolean(false)

    // Conflated wakeups for the embedding backfill lane.
    private val embeddingBackfillRequests = Channel<Unit>(Channel.CONFLATED)
    private val embeddingBackfillStarted = AtomicBoolean(false)

    /**
     * Re-enqueue the background jobs for the current corpus, signal the job runner
     * and request an embedding backfill pass.
     */
    suspend fun catchUpAfterRevive() {
        // Unlike startBackgroundJobs, this neither runs the revision backfill nor starts the
        // runner or the embedding lane; it only queues work and wakes them.
        structureUpgrade.enqueueAll(jobStore)
        pii.detectJob.enqueueAll(jobStore)
        summarizeJob.enqueueAll(jobStore)
        ocrJob?.enqueueAll(jobStore)
        datesJob?.enqueueAll(jobStore)
        jobs.signal()
        // The channel is conflated, so repeated requests leave at most one pending pass. If the
        // lane hasn't started yet, the request waits until it does.
        embeddingBackfillRequests.trySend(Unit)
    }

    /**
     * Runs the revision backfill, enqueues the background jobs, registers the
     * import-finished listener once, then starts the job runner and the embedding
     * backfill lane.
     */
    suspend fun startBackgroundJobs() {
        // Must finish before the enqueues below; an exception here stops the whole start sequence.
        revisionBackfill.run()
        structureUpgrade.enqueueAll(jobStore)
        pii.detectJob.enqueueAll(jobStore)
        summarizeJob.enqueueAll(jobStore)
        ocrJob?.enqueueAll(jobStore)
        datesJob?.enqueueAll(jobStore)
        // A repeat call still re-enqueues jobs and signals the runner, but adds no second
        // listener.
        if (importListenerStarted.compareAndSet(false, true)) {
            // With no tracker, the flag is still set and nothing is launched.
            importActivity?.finished?.onEach { queueImportFollowUpsSafely() }?.launchIn(jobScope)
        }
        jobs.start()
        jobs.signal()
        startEmbeddingBackfill()
    }

    /** Enqueue date derivation, summarisation and PII detection and signal the runner. */
    suspend fun queueImportFollowUps() {
        datesJob?.enqueueAll(jobStore)
        summarizeJob.enqueueAll(jobStore)
        pii.detectJob.enqueueAll(jobStore)
        jobs.signal()
    }

    // An exception escaping onEach would end the launchIn collection and silence the listener for
    // good.
    private suspend fun queueImportFollowUpsSafely() {
        try {
            queueImportFollowUps()
        } catch (e: CancellationException) {
            // Cancellation of jobScope must propagate, or the listener would treat shutdown as an
            // ordinary failure.
            throw e
        } catch (e: Exception) {
            // Logged, not rethrown, so the import listener keeps running.
            logger?.warn(
                "import_follow_ups_failed",
                "cause" to e::class.simpleName,
            )
        }
    }

    private fun startEmbeddingBackfill() {
        // A single consumer runs one backfill pass per (conflated) request.
        if (embeddingBackfillStarted.compareAndSet(false, true)) {
            // Only one consumer ever reads the channel, so backfill passes never overlap.
            jobScope.launch {
                // A request that arrives while a pass is running queues exactly one more pass.
                for (request in embeddingBackfillRequests) runEmbeddingBackfill()
            }
        }
        // This runs on every call, so each start also requests one pass.
        embeddingBackfillRequests.trySend(Unit)
    }

    private suspend fun runEmbeddingBackfill() {
        try {
            embeddingBackfill.run()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logged, not rethrown, so the lane keeps serving later requests.
            logger?.warn("embedding_backfill_failed", "cause" to e::class.simpleName)
        }
    }

    /**
     * Reload runtime components when an asset group is published. A failure for
     * one group is logged and doesn't stop collection.
     */
    fun observeAssets(published: Flow<AssetGroup>) {
        published
            .onEach { group ->
                try {
                    // Catching per element keeps the observer alive for later groups; the flow
                    // itself is not restarted.
                    onAssetPublished(group)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger?.warn(
                        "asset_reload_failed",
                        "group" to group.id,
                        "cause" to e::class.simpleName,
                    )
                }
            }.launchIn(jobScope)
    }

    /** Per-group follow-up for a published asset group. */
    internal suspend fun onAssetPublished(group: AssetGroup) {
        when (group.purpose) {
            AssetPurpose.PII_PROTECTION, AssetPurpose.LANGUAGE_DETECTION -> {
                // Reload on IO; re-enqueue only when the reload swapped in new assets.
                val reloaded = withContext(Dispatchers.IO) { pii.reloadAssets() }
                // Re-enqueue and signal are skipped when the assets didn't change.
                if (!reloaded) return
                val queued = pii.detectJob.enqueueAll(jobStore)
                jobs.signal()
                logger?.info(
                    "pii_assets_reloaded",
                    "group" to group.id,
                    "modelAvailable" to pii.modelAvailable,
                    "languageDetectionAvailable" to pii.languageDetectionAvailable,
                    "reenqueued" to queued,
                )
            }
            AssetPurpose.OCR -> {
                // Without an engine, OCR groups are ignored.
                val engine = ocrEngine ?: return
                // Reload on IO; re-enqueue only when the reload swapped in a new engine.
                val reloaded = withContext(Dispatchers.IO) { engine.reload() }
                if (!reloaded) return
                // Logs 0 when there is no OCR job, but the runner is still signalled.
                val queued = ocrJob?.enqueueAll(jobStore) ?: 0
                jobs.signal()
                logger?.info(
                    "ocr_engine_reloaded",
                    "group" to group.id,
                    "reenqueued" to queued,
                )
            }
            AssetPurpose.SEARCH -> {
                // Wake the embedding backfill lane.
                embeddingBackfillRequests.trySend(Unit)
                logger?.info("embedding_backfill_requested", "group" to group.id)
            }
            // Nothing to reload here.
            AssetPurpose.AI_RUNTIME -> Unit
        }
    }

    /** Enqueue the text-change follow-up jobs for [versionId]. */
    suspend fun queueFollowUpsFor(versionId: String) {
        // textChangeFollowUps is told whether a dates job exists.
        for (type in textChangeFollowUps(datesJob != null)) {
            jobs.enqueue(versionId, type)
        }
    }

    /** Force the text-change follow-up jobs to re-run for [versionId]. */
    suspend fun rerunFollowUps(versionId: String) {
        for (type in textChangeFollowUps(datesJob != null)) jobs.rerun(versionId, type)
    }

    // The runner closes and jobScope is cancelled before the assets and client close, so listeners
    // and lanes are cancelled first. Cancel doesn't wait for them to finish.
    override fun close() {
        jobs.close()
        jobScope.cancel()
        pii.close()
        ocrEngine?.close()
        webFetchClient?.close()
    }
}
