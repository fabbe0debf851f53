/*
 * Builds and holds the document side of one workspace: the repositories, extraction, indexing,
 * search, PII, OCR, web fetch and the background job system. `buildDocumentComponents` creates
 * every SQLDelight store on the workspace database, all sharing its write lock, and feeds them
 * into the use cases and jobs. It then hands the result to a `DocumentComponents` holder, which
 * owns `jobScope`. After `startBackgroundJobs`, work comes from four sources: the job runner, a
 * conflated embedding-backfill lane, the import-finished listener and the asset-publication
 * collector, each enqueuing rows in the shared job store and signalling the runner. The OCR
 * engine, PII model and language model sit in `ReloadableAsset` slots read through suppliers, so a
 * reload reaches every consumer without rewiring.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.assets.AssetPurpose
import com.dordatro.desktop.core.assets.ReloadableAsset
import com.dordatro.desktop.core.data.autosync.AutoSyncRepository
import com.dordatro.desktop.core.data.autosync.SqlDelightAutoSyncRepository
import com.dordatro.desktop.core.data.document.DocumentDateStore
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.document.SqlDelightDocumentDateRepository
import com.dordatro.desktop.core.data.document.SqlDelightDocumentRepository
import com.dordatro.desktop.core.data.document.SqlDelightImportPersistence
import com.dordatro.desktop.core.data.knowledge.ExtractionReportRepository
import com.dordatro.desktop.core.data.knowledge.LocatorRepository
import com.dordatro.desktop.core.data.knowledge.SourceRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightPiiRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightProcessingJobStore
import com.dordatro.desktop.core.data.knowledge.SqlDelightSourceRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightStructureRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightSummaryRepository
import com.dordatro.desktop.core.data.knowledge.SummaryRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.embedding.EmbeddingBackfill
import com.dordatro.desktop.core.embedding.EmbeddingModel
import com.dordatro.desktop.core.embedding.InstalledEmbeddingModel
import com.dordatro.desktop.core.embedding.Model2VecEmbeddingModel
import com.dordatro.desktop.core.embedding.ModelAssets
import com.dordatro.desktop.core.embedding.SqlDelightEmbeddingIndex
import com.dordatro.desktop.core.ingestion.DeleteDocumentUseCase
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ExtractionPipeline
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.ingestion.ImportDocumentsUseCase
import com.dordatro.desktop.core.ingestion.ImportServices
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.ingestion.RetryImportUseCase
import com.dordatro.desktop.core.ingestion.dates.DocumentDatesJob
import com.dordatro.desktop.core.ingestion.extract.DelimitedTextDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.MarkdownDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.PdfDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.PlainTextDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.RtfDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.html.EpubDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.html.HtmlDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.image.ImageDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.office.DocDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.office.DocxDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.office.PptDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.office.PptxDocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.office.SpreadsheetDocumentExtractor
import com.dordatro.desktop.core.ingestion.recovery.ImportRecovery
import com.dordatro.desktop.core.ingestion.structure.StructureUpgradeJob
import com.dordatro.desktop.core.ingestion.web.ImportWebPageUseCase
import com.dordatro.desktop.core.ingestion.web.KtorWebPageFetcher
import com.dordatro.desktop.core.ingestion.web.WebPageFetcher
import com.dordatro.desktop.core.ingestion.web.createWebFetchClient
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJobRunner
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.core.knowledge.revision.SourceRevisionBackfill
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.ocr.OcrAssets
import com.dordatro.desktop.core.ocr.OcrEngine
import com.dordatro.desktop.core.ocr.OcrException
import com.dordatro.desktop.core.ocr.OcrUnitJob
import com.dordatro.desktop.core.ocr.Tess4jOcrEngine
import com.dordatro.desktop.core.pii.LiveLanguageRouter
import com.dordatro.desktop.core.pii.OnnxTokenClassifier
import com.dordatro.desktop.core.pii.OpenNlpLanguageRouter
import com.dordatro.desktop.core.pii.PiiDetectJob
import com.dordatro.desktop.core.pii.PiiDetectorStack
import com.dordatro.desktop.core.pii.PiiLabelMap
import com.dordatro.desktop.core.pii.PiiModelAssets
import com.dordatro.desktop.core.pii.PiiModelException
import com.dordatro.desktop.core.pii.ProtectedNamesService
import com.dordatro.desktop.core.pii.RegexPiiDetector
import com.dordatro.desktop.core.pii.SpanMerger
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.AwtFilePicker
import com.dordatro.desktop.core.platform.FilePicker
import com.dordatro.desktop.core.product.ImportCatalogParity
import com.dordatro.desktop.core.product.SupportedImportCatalog
import com.dordatro.desktop.core.search.SearchService
import com.dordatro.desktop.core.search.SqlDelightFtsIndex
import com.dordatro.desktop.core.search.createSearchService
import com.dordatro.desktop.core.search.unit.DefaultDirectSourceReader
import com.dordatro.desktop.core.search.unit.DirectSourceReader
import com.dordatro.desktop.core.search.unit.SqlDelightUnitFtsIndex
import com.dordatro.desktop.core.search.unit.SqlDelightUnitSearchService
import com.dordatro.desktop.core.search.unit.UnitSearchService
import com.dordatro.desktop.core.settings.IngestionConfig
import com.dordatro.desktop.core.settings.KnowledgeConfig
import com.dordatro.desktop.core.settings.OcrConfig
import com.dordatro.desktop.core.settings.TemporalConfig
import com.dordatro.desktop.core.summarize.ExtractiveSummarizer
import com.dordatro.desktop.core.summarize.SummarizeJob
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the wired services and owns their background lifecycle: a coroutine scope, a job runner,
 * an HTTP client and reloadable assets, all released by `close`. The nullable parameters default
 * to null, so tests or partial setups can omit dates, import tracking, OCR, logging and web
 * fetching; each method checks them before use.
 */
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
    // Guards the single launch of the backfill consumer coroutine; once true it stays true, so
    // later calls to `startEmbeddingBackfill` only send a wakeup.
    private val embeddingBackfillStarted = AtomicBoolean(false)

    /**
     * Re-enqueue the background jobs for the current corpus, signal the job runner
     * and request an embedding backfill pass.
     */
    suspend fun catchUpAfterRevive() {
        // Unlike `startBackgroundJobs`, this skips the revision backfill, listener registration
        // and `jobs.start()`, so it only adds work for a runner and lane started earlier.
        structureUpgrade.enqueueAll(jobStore)
        pii.detectJob.enqueueAll(jobStore)
        summarizeJob.enqueueAll(jobStore)
        ocrJob?.enqueueAll(jobStore)
        datesJob?.enqueueAll(jobStore)
        // Signalled once after all five enqueues, so the runner is woken after every row above has
        // been written rather than once per job.
        jobs.signal()
        // `trySend` on a conflated channel never suspends. If the lane has not started yet, the
        // request stays buffered and becomes its first pass; several pending requests collapse
        // into one.
        embeddingBackfillRequests.trySend(Unit)
    }

    /**
     * Runs the revision backfill, enqueues the background jobs, registers the
     * import-finished listener once, then starts the job runner and the embedding
     * backfill lane.
     */
    suspend fun startBackgroundJobs() {
        // Awaited with no try/catch, so if the backfill throws, nothing below runs: no jobs are
        // enqueued, the listener is not registered, and neither the runner nor the lane starts.
        revisionBackfill.run()
        structureUpgrade.enqueueAll(jobStore)
        pii.detectJob.enqueueAll(jobStore)
        summarizeJob.enqueueAll(jobStore)
        ocrJob?.enqueueAll(jobStore)
        datesJob?.enqueueAll(jobStore)
        // `compareAndSet` keeps a repeated call from stacking a second listener. The flag is set
        // even when `importActivity` is null, so a later call never registers one either.
        if (importListenerStarted.compareAndSet(false, true)) {
            // Each finished event runs the follow-ups inside `onEach`, one event at a time;
            // `launchIn(jobScope)` ties the listener's life to the scope cancelled in `close`.
            importActivity?.finished?.onEach { queueImportFollowUpsSafely() }?.launchIn(jobScope)
        }
        // `start` comes before `signal`, so the nudge reaches a running runner that can see the
        // rows enqueued above.
        jobs.start()
        jobs.signal()
        // Started last, after the runner, so the first embedding pass runs alongside the queued
        // jobs on the same scope.
        startEmbeddingBackfill()
    }

    /** Enqueue date derivation, summarisation and PII detection and signal the runner. */
    suspend fun queueImportFollowUps() {
        // A narrower set than the startup path: after an import only dates, summaries and PII
        // detection are queued. Structure upgrade and OCR are not.
        datesJob?.enqueueAll(jobStore)
        summarizeJob.enqueueAll(jobStore)
        pii.detectJob.enqueueAll(jobStore)
        jobs.signal()
    }

    // Wrapper used by the import listener; a failure here would otherwise end the `onEach` flow
    // and stop all later follow-ups.
    private suspend fun queueImportFollowUpsSafely() {
        try {
            queueImportFollowUps()
        } catch (e: CancellationException) {
            // Cancellation must pass through: catching it with the `Exception` branch below would
            // let the collector keep running after `close` cancels the scope. On the JVM this is
            // the same type coroutines use for cancellation.
            throw e
        } catch (e: Exception) {
            // Logged, not rethrown, so the import listener keeps running.
            logger?.warn(
                "import_follow_ups_failed",
                "cause" to e::class.simpleName,
            )
        }
    }

    // Safe to call more than once: only the first call launches the consumer, but every call sends
    // a request.
    private fun startEmbeddingBackfill() {
        // A single consumer runs one backfill pass per (conflated) request.
        if (embeddingBackfillStarted.compareAndSet(false, true)) {
            // The consumer is launched in `jobScope`, so `close` stops it by cancelling the scope.
            jobScope.launch {
                // The loop suspends until a request arrives and then runs one full pass. For
                // example, if three requests arrive during one pass, the conflated channel holds a
                // single element, so exactly one more pass follows.
                for (request in embeddingBackfillRequests) runEmbeddingBackfill()
            }
        }
        // Also sent on the first call, which triggers the initial pass; if a pass is already
        // running, it queues at most one follow-up pass.
        embeddingBackfillRequests.trySend(Unit)
    }

    // Only the class name of the failure is logged, so the message and its data never reach the
    // log.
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
        // Each call starts its own independent collection in `jobScope`; groups are handled one at
        // a time, so a slow reload delays the next group.
        published
            .onEach { group ->
                try {
                    // Any exception from one group's handler is caught here, so one failed reload
                    // does not end the flow.
                    onAssetPublished(group)
                } catch (e: CancellationException) {
                    // Rethrown so scope cancellation ends the collection instead of being logged
                    // as a reload failure.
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
        // Both PII and language-detection groups share one branch because `reloadAssets` rebuilds
        // the detection assets as a whole.
        when (group.purpose) {
            AssetPurpose.PII_PROTECTION, AssetPurpose.LANGUAGE_DETECTION -> {
                // Reload on IO; re-enqueue only when the reload swapped in new assets.
                val reloaded = withContext(Dispatchers.IO) { pii.reloadAssets() }
                // When nothing was swapped in, nothing is enqueued, signalled or logged.
                if (!reloaded) return
                // The count returned by `enqueueAll` is logged as `reenqueued`, showing how many
                // units the new model will re-examine.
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
                // A holder built without an OCR slot ignores OCR publications;
                // `buildDocumentComponents` always passes one.
                val engine = ocrEngine ?: return
                // Reload on IO; re-enqueue only when the reload swapped in a new engine.
                val reloaded = withContext(Dispatchers.IO) { engine.reload() }
                // Same rule as the PII branch: only a real engine swap leads to re-enqueuing.
                if (!reloaded) return
                // With no OCR job, 0 is logged, but the runner is still signalled below.
                val queued = ocrJob?.enqueueAll(jobStore) ?: 0
                jobs.signal()
                logger?.info(
                    "ocr_engine_reloaded",
                    "group" to group.id,
                    "reenqueued" to queued,
                )
            }
            // No model reload happens here; the lane's next pass runs `embeddingBackfill` against
            // the index as it stands.
            AssetPurpose.SEARCH -> {
                // Wake the embedding backfill lane.
                embeddingBackfillRequests.trySend(Unit)
                // Logged when the request is sent, not when the pass finishes, so a logged request
                // may still be waiting behind a running pass.
                logger?.info("embedding_backfill_requested", "group" to group.id)
            }
            // Nothing to reload here.
            AssetPurpose.AI_RUNTIME -> Unit
        }
    }

    /** Enqueue the text-change follow-up jobs for [versionId]. */
    suspend fun queueFollowUpsFor(versionId: DocumentVersionId) {
        // The flag passed in mirrors whether a dates job exists. With dates off, this enqueues
        // only `PII_DETECT` and `SUMMARIZE`, so no `DOCUMENT_DATES` row is written for a job the
        // runner lacks.
        for (type in textChangeFollowUps(datesJob != null)) {
            jobs.enqueue(versionId, type)
        }
    }

    /** Force the text-change follow-up jobs to re-run for [versionId]. */
    suspend fun rerunFollowUps(versionId: DocumentVersionId) {
        // Uses `rerun` instead of `enqueue`, so it re-runs jobs that already ran for this version;
        // this is the OCR completion hook.
        for (type in textChangeFollowUps(datesJob != null)) jobs.rerun(versionId, type)
    }

    override fun close() {
        // The runner is closed first, then the scope is cancelled. Cancelling the scope ends the
        // import listener, the asset collector and the backfill lane with it.
        jobs.close()
        jobScope.cancel()
        // Model-backed resources are closed after the scope is cancelled, so the coroutines that
        // used them have been told to stop.
        pii.close()
        ocrEngine?.close()
        // The client was created in `buildDocumentComponents` and is passed in only so this holder
        // can close it.
        webFetchClient?.close()
    }
}

/**
 * Subdirectory of the app data directory that is given to the web page fetcher as its temp
 * directory.
 */
private const val WEB_FETCH_DIRECTORY = "web-fetch"

@Suppress("LongParameterList")
internal fun buildDocumentComponents(
    workspaceHandle: WorkspaceDatabaseHandle,
    globalHandle: GlobalDatabaseHandle,
    workspaceId: String,
    clock: Clock,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    mutationGate: WorkspaceMutationGate? = null,
    knowledgeConfig: KnowledgeConfig = KnowledgeConfig(),
    ingestionConfig: IngestionConfig = IngestionConfig(),
    embeddingModel: Model2VecEmbeddingModel,
    assetEvents: Flow<AssetGroup>? = null,
    importActivity: ImportActivityTracker? = null,
    temporal: TemporalConfig = TemporalConfig(),
    detectorWindowCache: Boolean = false,
): DocumentComponents {
    // One app data directory instance feeds the workspace path, the web-fetch directory and the
    // OCR, PII and language asset lookups.
    val appData = AppDataDirectory()
    // One recorder, bound to this workspace id, is shared by the document repository, the import
    // persistence and the PII repository, so their changes are recorded the same way.
    val syncRecorder = SqlDelightSyncMutationRecorder(
        globalHandle.database,
        workspaceHandle.database,
        WorkspaceId(workspaceId),
        clock,
        mutationGate,
    )
    // Every store built below takes the same `workspaceHandle.writeLock`, so they coordinate their
    // writes to the workspace database through one lock.
    val repository = SqlDelightDocumentRepository(
        workspaceHandle.database,
        ioDispatcher,
        logger,
        workspaceHandle.writeLock,
        syncRecorder,
    )
    val persistence =
        SqlDelightImportPersistence(
            workspaceHandle.database,
            clock,
            ioDispatcher,
            logger,
            workspaceHandle.writeLock,
            syncRecorder,
        )
    // The layout is `<app data>/workspaces/<workspaceId>`; the id is used as a path segment
    // exactly as given.
    val workspaceRoot: Path = appData.resolve().resolve("workspaces").resolve(workspaceId)
    val fileStore = ImportedFileStore(workspaceRoot)
    // The embedding index gets the model together with the expected SHA-256 of
    // `model.safetensors`. `getValue` throws if that key is missing from
    // `ModelAssets.EXPECTED_SHA256`.
    val indexers =
        DocumentIndexers(
            ftsIndex = SqlDelightFtsIndex(workspaceHandle.database, ioDispatcher, logger, workspaceHandle.writeLock),
            embeddingIndex =
                SqlDelightEmbeddingIndex(
                    workspaceHandle.database,
                    ioDispatcher,
                    logger,
                    workspaceHandle.writeLock,
                    InstalledEmbeddingModel(
                        embeddingModel,
                        ModelAssets.EXPECTED_SHA256.getValue("model.safetensors"),
                    ),
                    clock,
                ),
            modelId = embeddingModel.descriptor.id,
            unitFtsIndex = SqlDelightUnitFtsIndex(workspaceHandle.database, ioDispatcher, logger, workspaceHandle.writeLock),
        )
    val structureRepository = SqlDelightStructureRepository(workspaceHandle.database, ioDispatcher)
    val sourceRepository =
        SqlDelightSourceRepository(
            workspaceHandle.database,
            ioDispatcher,
            logger,
            workspaceHandle.writeLock,
        )
    // The live supplier lets PDF import and the OCR stage pick up a
    // reloaded engine.
    val ocrEngine = ReloadableAsset { buildOcrEngine(knowledgeConfig.ocr, appData, logger) }
    // The lambda reads `ocrEngine.current` on each use, so PDF and image extractors see the engine
    // after a reload. When no engine loads, they receive null.
    val extractors = composedExtractors(ingestionConfig, { ocrEngine.current }, knowledgeConfig.ocr)
    // Mismatches between the extractors and the picker's file types fail only outside a packaged
    // build; packaged builds pass `failOnDrift = false`.
    ImportCatalogParity.enforce(
        extractors,
        SupportedImportCatalog.pickerTypes,
        failOnDrift = !isPackagedBuild(),
        logger = logger,
    )
    // This one pipeline is shared by the import use case, the structure upgrade job and the OCR
    // job, so all three split documents the same way.
    val extraction = ExtractionPipeline(extractors, DocumentChunker())
    // `importActivity` is passed to both the use case and the holder, connecting import completion
    // to the follow-up listener.
    val importDocuments =
        ImportDocumentsUseCase(
            ImportServices(repository, persistence, fileStore, sourceRepository),
            extraction,
            indexers,
            ioDispatcher,
            clock,
            logger,
            ingestionConfig,
            importActivity,
        )
    // The persistent queue that every job below enqueues into and the runner drains.
    val jobStore =
        SqlDelightProcessingJobStore(
            workspaceHandle.database,
            clock,
            ioDispatcher,
            workspaceHandle.writeLock,
        )
    val structureUpgrade =
        StructureUpgradeJob(
            persistence,
            repository,
            extraction,
            fileStore,
            ioDispatcher,
            logger,
        )
    // Built with `SupervisorJob`, so one failed child coroutine does not cancel the listener, the
    // lane or the runner. It is also passed to the PII model as its release scope.
    val jobScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Built before the summarize and dates jobs because their `detectLanguage` lambdas read
    // `pii.languageRouter`.
    val pii =
        buildPiiComponents(
            workspaceHandle,
            repository,
            persistence,
            structureRepository,
            knowledgeConfig,
            appData,
            clock,
            ioDispatcher,
            logger,
            syncRecorder,
            jobScope,
            detectorWindowCache,
        )
    val summaryRepository =
        SqlDelightSummaryRepository(
            workspaceHandle.database,
            ioDispatcher,
            logger,
            workspaceHandle.writeLock,
        )
    // The job version comes from the embedding model id, so switching models yields a different
    // summary version.
    val summarizeJob =
        SummarizeJob(
            persistence,
            structureRepository,
            summaryRepository,
            ExtractiveSummarizer(embeddingModel, knowledgeConfig.summaries),
            knowledgeConfig.summaries,
            SummarizeJob.versionFor(embeddingModel.descriptor.id),
            clock,
            logger,
            detectLanguage = { texts -> pii.languageRouter.detect(texts)?.code },
        )
    // `structureRepository` fills two separate parameters; the engine supplier is the same live
    // slot the extractors use.
    val ocrJob =
        OcrUnitJob(
            persistence,
            repository,
            structureRepository,
            structureRepository,
            fileStore,
            extraction,
            indexers,
            { ocrEngine.current },
            knowledgeConfig.ocr,
            ioDispatcher,
            logger,
        )
    // The date repository is built unconditionally, but the dates job
    // joins the job registry only when the feature is on.
    val dateRepository =
        SqlDelightDocumentDateRepository(
            workspaceHandle.database,
            ioDispatcher,
            workspaceHandle.writeLock,
            clock,
            temporal.documentDates,
        )
    // The job is constructed and then dropped by `takeIf` when `temporal.documentDates` is false.
    // The resulting null removes it from the runner, the startup enqueues and
    // `textChangeFollowUps`.
    val datesJob =
        DocumentDatesJob(
            persistence = persistence,
            documents = repository,
            units = structureRepository,
            sources = sourceRepository,
            fileStore = fileStore,
            store = dateRepository,
            ioDispatcher = ioDispatcher,
            clock = clock,
            logger = logger,
            detectLanguage = { texts -> pii.languageRouter.detect(texts)?.code },
        ).takeIf { temporal.documentDates }
    // `listOfNotNull` drops only the dates job when that feature is off; the other four jobs are
    // always non-null here.
    val runner =
        KnowledgeJobRunner(
            store = jobStore,
            jobs = listOfNotNull(structureUpgrade, pii.detectJob, summarizeJob, ocrJob, datesJob),
            scope = jobScope,
            computeDispatcher = Dispatchers.Default,
            logger = logger,
        )
    // The web-fetch client is built unconditionally; its lifetime is tied
    // to the document components.
    val webFetchClient = createWebFetchClient(ingestionConfig.web)
    // The fetcher uses the client closed by `DocumentComponents.close` and stores temporary files
    // under the web-fetch directory.
    val webFetcher =
        KtorWebPageFetcher(
            client = webFetchClient,
            config = ingestionConfig.web,
            tempDirectory = appData.resolve().resolve(WEB_FETCH_DIRECTORY),
            logger = logger,
        )
    // Retry and web-page import both wrap the same import use case, and `replaceVersion` is taken
    // from it, so every path shares its extraction and indexing.
    val documentUseCases =
        DocumentUseCases(
            importDocuments = importDocuments,
            retryImport = RetryImportUseCase(importDocuments),
            deleteDocument = DeleteDocumentUseCase(repository, fileStore, ioDispatcher, logger),
            replaceVersion = importDocuments.replaceVersion,
            importWebPage = ImportWebPageUseCase(webFetcher, importDocuments, ioDispatcher, logger),
        )
    // Reconciles interrupted imports.
    val recovery = ImportRecovery(persistence)
    // Backfills source revisions for existing documents.
    val backfill =
        SourceRevisionBackfill(
            workspaceHandle.database,
            workspaceHandle.writeLock,
            ioDispatcher,
            logger,
        )
    // Fills in embeddings for the active model.
    val embeddingBackfill =
        EmbeddingBackfill(
            workspaceHandle.database,
            workspaceHandle.writeLock,
            ioDispatcher,
            logger,
            index = indexers.embedding,
            descriptor = embeddingModel.descriptor,
        )
    // The two strings are the picker's action labels for files and for folders.
    val picker = AwtFilePicker("Add Files", "Add Folder")
    val autoSyncRepository =
        SqlDelightAutoSyncRepository(
            workspaceHandle.database,
            ioDispatcher,
            logger,
            workspaceHandle.writeLock,
        )
    val searchService =
        createSearchService(
            workspaceHandle.database,
            ioDispatcher,
            embeddingModel,
            logger,
        )
    val directSourceReader =
        DefaultDirectSourceReader(
            documents = repository,
            units = structureRepository,
            locators = structureRepository,
            config = knowledgeConfig.directRead,
        )
    val unitSearchService =
        SqlDelightUnitSearchService(
            database = workspaceHandle.database,
            units = structureRepository,
            ioDispatcher = ioDispatcher,
            config = knowledgeConfig.exactSearch,
        )
    // The arguments are positional and must follow the constructor order. `structureRepository`
    // fills the `unitRepository`, `locatorRepository` and `reportRepository` slots.
    val components =
        DocumentComponents(
            repository,
            dateRepository,
            datesJob,
            importActivity,
            documentUseCases,
            recovery,
            picker,
            searchService,
            embeddingModel,
            fileStore,
            persistence,
            indexers,
            structureRepository,
            structureRepository,
            structureRepository,
            sourceRepository,
            directSourceReader,
            unitSearchService,
            knowledgeConfig,
            summaryRepository,
            summarizeJob,
            jobStore,
            runner,
            structureUpgrade,
            backfill,
            embeddingBackfill,
            pii,
            jobScope,
            ocrJob,
            ocrEngine,
            logger,
            webFetchClient,
            autoSyncRepository,
            webFetcher,
        )
    // Lets quick jobs run between detection units.
    pii.detectJob.betweenUnits = { runner.runQuickJobs() }
    // While waiting, only the while-asking job types run.
    pii.detectJob.whileWaiting = {
        runner.runQuickJobs(KnowledgeJobRunner.WHILE_ASKING_TYPES)
    }
    // After OCR completes, the text-change follow-ups re-run.
    ocrJob.onCompleted = components::rerunFollowUps
    // Collection starts here at build time, before `startBackgroundJobs`, so an early publication
    // can enqueue rows and signal a runner that has not started yet.
    if (assetEvents != null) {
        components.observeAssets(assetEvents)
    }
    return components
}

/**
 * The jobs re-run whenever a document's text changes.
 */
internal fun textChangeFollowUps(documentDates: Boolean): List<ProcessingJobType> =
    listOfNotNull(
        ProcessingJobType.PII_DETECT,
        ProcessingJobType.SUMMARIZE,
        // Same gate as the job registry.
        ProcessingJobType.DOCUMENT_DATES.takeIf { documentDates },
    )

/**
 * Detection wiring: the regex and optional model detector stack, the span
 * store, the detect job, and the protected-names service.
 */
@Suppress("LongParameterList")
private fun buildPiiComponents(
    workspaceHandle: WorkspaceDatabaseHandle,
    repository: DocumentRepository,
    persistence: ImportPersistencePort,
    structure: SqlDelightStructureRepository,
    config: KnowledgeConfig,
    appData: AppDataDirectory,
    clock: Clock,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    syncRecorder: SqlDelightSyncMutationRecorder,
    releaseScope: CoroutineScope,
    reuseWindows: Boolean,
): PiiComponents {
    // Built from user-configured patterns; expressions that fail to compile are collected in
    // `compileErrors` rather than thrown.
    val regex = RegexPiiDetector(config.pii.patterns)
    // An empty error list logs nothing.
    if (regex.compileErrors.isNotEmpty()) {
        // Count only, so user-authored expressions stay out of the log.
        logger.warn("pii_patterns_invalid", "count" to regex.compileErrors.size)
    }
    // Configured language codes are lowercased and deduplicated before being passed to the OpenNLP
    // router.
    val supported = config.pii.supportedLanguages.map { it.lowercase() }.toSet()
    // Supplier slots: the detector reads each model's current slot per use.
    val model = ReloadableAsset { loadPiiModel(config, appData, clock, logger, releaseScope, reuseWindows) }
    // A slot whose supplier may yield null; the warning below is logged each time the supplier
    // runs without a verified model, including on reloads.
    val languageModel =
        ReloadableAsset {
            // Null from `verifiedModel` means no verified model is present; language detection
            // then yields nothing.
            OpenNlpLanguageRouter.verifiedModel(appData)?.let { OpenNlpLanguageRouter(it, supported) }
                ?: run {
                    logger.warn("pii_language_model_unavailable")
                    null
                }
        }
    // Reads `languageModel.current` on each use, so summaries, dates and PII detection all see a
    // reloaded language model.
    val languageRouter = LiveLanguageRouter { languageModel.current }
    val piiRepository =
        SqlDelightPiiRepository(
            workspaceHandle.database,
            ioDispatcher,
            logger,
            workspaceHandle.writeLock,
            syncRecorder,
        )
    // Regex detection always runs; the model is read per use through its slot and may be null.
    // Spans are merged using `minScore` and the organisation-hiding setting.
    val detectorStack = PiiDetectorStack(regex, { model.current }, SpanMerger(config.pii.minScore, config.pii.hideOrganizations))
    // `piiRepository` serves as both the span store and the dictionary, so detected spans and
    // dictionary entries use the same tables.
    val detectJob =
        PiiDetectJob(
            persistence = persistence,
            documents = repository,
            units = structure,
            spans = piiRepository,
            dictionary = piiRepository,
            stack = detectorStack,
            languageRouter = languageRouter,
            logger = logger,
        )
    // Shares the repository, structure store and document repository with the detect job, so it
    // reads the same spans and dictionary.
    val protectedNames =
        ProtectedNamesService(
            dictionary = piiRepository,
            spans = piiRepository,
            units = structure,
            documents = repository,
            computeDispatcher = Dispatchers.Default,
            clock = clock,
            logger = logger,
        )
    // The reloadable model and language slots are handed over together with the services that read
    // them.
    return PiiComponents(
        detectorStack,
        piiRepository,
        piiRepository,
        languageRouter,
        detectJob,
        protectedNames,
        model,
        languageModel,
    )
}

/**
 * Loads the optional PII model. A missing or unverifiable pack yields null;
 * regex detection still runs.
 */
private fun loadPiiModel(
    config: KnowledgeConfig,
    appData: AppDataDirectory,
    clock: Clock,
    logger: Logger,
    releaseScope: CoroutineScope,
    reuseWindows: Boolean,
): OnnxTokenClassifier? {
    // Only `PiiModelException` is caught; any other failure propagates out of the slot supplier to
    // whoever triggered the load.
    val model =
        try {
            val loaded =
                PiiModelAssets(PiiModelAssets.defaultCandidates(appData))
                    .load(config.pii.modelVariant)
            // The label map is loaded from the model's own labels path together with the
            // configured map, and `sessionIdleSeconds` becomes a `Duration`.
            OnnxTokenClassifier(
                model = loaded,
                labelMap = PiiLabelMap.load(loaded.labelsPath, config.pii.labelMap),
                idleTimeout = Duration.ofSeconds(config.pii.sessionIdleSeconds.toLong()),
                clock = clock,
                logger = logger,
                releaseScope = releaseScope,
                reuseWindows = reuseWindows,
            )
        } catch (e: PiiModelException) {
            // Only the error code name is logged, and null makes the detector stack fall back to
            // regex alone.
            logger.warn("pii_model_unavailable", "code" to e.error.name)
            null
        }
    return model
}

/**
 * Loads the optional OCR assets. Absent or unverifiable assets yield null
 * and the app runs without OCR.
 */
private fun buildOcrEngine(
    config: OcrConfig,
    appData: AppDataDirectory,
    logger: Logger,
): OcrEngine? =
    try {
        // Assets are looked up in the default candidate locations under app data for the
        // configured languages, then rendered at the configured DPI.
        val assets = OcrAssets(OcrAssets.defaultCandidates(appData)).load(config.languages)
        Tess4jOcrEngine(
            assets = assets,
            nativeDirectories = Tess4jOcrEngine.defaultNativeDirectories(),
            renderDpi = config.dpi,
            logger = logger,
        )
    } catch (e: OcrException) {
        // Only `OcrException` becomes null here; PDF import and OCR jobs then receive a null
        // engine from the slot.
        logger.warn("ocr_assets_unavailable", "code" to e.error.name)
        null
    }

/**
 * The extractor set for the import service. Pure so the claimed-format set
 * can be checked against the supported import catalog.
 */
internal fun composedExtractors(
    ingestionConfig: IngestionConfig,
    ocrEngine: () -> OcrEngine?,
    ocrConfig: OcrConfig,
): List<DocumentExtractor> =
    listOf(
        MarkdownDocumentExtractor(),
        PdfDocumentExtractor(ocrEngine, ocrConfig),
        PlainTextDocumentExtractor(),
        DelimitedTextDocumentExtractor(ingestionConfig.rowsPerBlock),
        RtfDocumentExtractor(),
        DocxDocumentExtractor(ingestionConfig),
        DocDocumentExtractor(ingestionConfig),
        PptxDocumentExtractor(ingestionConfig),
        PptDocumentExtractor(ingestionConfig),
        SpreadsheetDocumentExtractor(ingestionConfig),
        HtmlDocumentExtractor(),
        EpubDocumentExtractor(ingestionConfig),
        ImageDocumentExtractor(ocrEngine, ingestionConfig, ocrConfig),
    )

/** True when the `jpackage.app-version` system property is set. */
internal fun isPackagedBuild(): Boolean = System.getProperty("jpackage.app-version") != null
