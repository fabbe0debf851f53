/*
 * Assembles a workspace's whole document pipeline for tests. It opens global and workspace SQLite
 * files and builds repositories that share the workspace write lock, a recorder that keeps sync
 * mutations in a list, a file store, the full-text and embedding indexers, every extractor, the
 * import use case and a search service. Fields initialise in declaration order, so each one uses
 * only those above it. The companion writes a small embedding model to disk, and that model
 * refuses to load while modelInstalled is false. Helpers block on suspending calls so tests read
 * results directly, and close shuts both databases.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.data.brain.SqlDelightBrainRepository
import com.dordatro.desktop.core.data.document.SqlDelightDocumentRepository
import com.dordatro.desktop.core.data.document.SqlDelightImportPersistence
import com.dordatro.desktop.core.data.knowledge.SqlDelightSourceRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightStructureRepository
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.embedding.EmbeddingModelDescriptor
import com.dordatro.desktop.core.embedding.EmbeddingTable
import com.dordatro.desktop.core.embedding.InstalledEmbeddingModel
import com.dordatro.desktop.core.embedding.LoadedModelAssets
import com.dordatro.desktop.core.embedding.Model2Vec
import com.dordatro.desktop.core.embedding.Model2VecEmbeddingModel
import com.dordatro.desktop.core.embedding.ModelAssets
import com.dordatro.desktop.core.embedding.SqlDelightEmbeddingIndex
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
import com.dordatro.desktop.core.ocr.OcrEngine
import com.dordatro.desktop.core.search.SqlDelightFtsIndex
import com.dordatro.desktop.core.search.createSearchService
import com.dordatro.desktop.core.search.unit.SqlDelightUnitFtsIndex
import com.dordatro.desktop.core.settings.IngestionConfig
import com.dordatro.desktop.core.settings.OcrConfig
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * One workspace's document graph, built the way `buildDocumentComponents` (app/composition)
 * builds it, over temporary databases and a temporary file store. The embedding model is the
 * product's Model2Vec engine over a small model the rig writes itself (see [writeTestModel]).
 */
internal class DocumentRig(
    val root: Path = Files.createTempDirectory("document-rig"),
    val ocrEngine: () -> OcrEngine? = { null },
) : AutoCloseable {
    /** While false, loading the embedding model fails as it does when its files are missing. */
    @Volatile var modelInstalled = true
    // Real UTC time, so timestamps in stored rows are wall-clock values rather than fixed ones.
    val clock: Clock = Clock.systemUTC()
    val io = Dispatchers.IO
    val logger = QuietLogger
    val workspaceId = WorkspaceId("ws1")
    val global = openGlobal(root.resolve("global.sqlite"))
    val workspace = openWorkspace(root.resolve("workspace_ws1.sqlite"))
    val db = workspace.database
    // Every SqlDelight writer below receives this same lock object, together with the one
    // workspace database.
    val lock = workspace.writeLock
    /** Sync is off here: mutations are kept, not published. */
    val mutations = mutableListOf<LocalSyncMutation>()
    // Appends each mutation in the order it is recorded; nothing here clears the list, so it grows
    // for the rig's lifetime.
    val recorder = object : SyncMutationRecorder {
        override fun recordInCurrentTransaction(mutation: LocalSyncMutation) {
            mutations += mutation
        }
    }
    val repository = SqlDelightDocumentRepository(db, io, logger, lock, recorder)
    val persistence = SqlDelightImportPersistence(db, clock, io, logger, lock, recorder)
    // The root workspaces/ws1 matches workspaceId, and tests look for stored documents under
    // documents/<id> inside it.
    val fileStore = ImportedFileStore(root.resolve("workspaces").resolve("ws1"))
    // The lambda reads modelInstalled on every engine load attempt, so flipping the flag affects
    // the next load without rebuilding the rig.
    val embeddingModel = writeTestModel(root.resolve("model")) { modelInstalled }
    // The embedding index and modelId both come from the same generated model that the search
    // service queries, so vectors written at import and vectors compared at search share one
    // table.
    val indexers = DocumentIndexers(
        ftsIndex = SqlDelightFtsIndex(db, io, logger, lock),
        embeddingIndex = SqlDelightEmbeddingIndex(
            db, io, logger, lock,
            InstalledEmbeddingModel(embeddingModel, ModelAssets.EXPECTED_SHA256.getValue("model.safetensors")),
            clock,
        ),
        modelId = embeddingModel.descriptor.id,
        unitFtsIndex = SqlDelightUnitFtsIndex(db, io, logger, lock),
    )
    val structure = SqlDelightStructureRepository(db, io)
    val sources = SqlDelightSourceRepository(db, io, logger, lock)
    val ingestion = IngestionConfig()
    val ocrConfig = OcrConfig()
    // The list order decides nothing the rig relies on; each extractor takes the ingestion or OCR
    // settings it needs.
    val extraction = ExtractionPipeline(extractors(), DocumentChunker())
    val importDocuments = ImportDocumentsUseCase(
        ImportServices(repository, persistence, fileStore, sources),
        extraction,
        indexers,
        io,
        clock,
        logger,
        ingestion,
    )
    val brains = SqlDelightBrainRepository(db, workspaceId, clock, io, logger, lock, recorder)
    // Search reads the same database and embedding model the importers write, so queries see
    // exactly what was indexed.
    val search = createSearchService(db, io, embeddingModel, logger)

    /** The extractor set `composedExtractors` hands the import pipeline. */
    private fun extractors(): List<DocumentExtractor> = listOf(
        MarkdownDocumentExtractor(),
        PdfDocumentExtractor(ocrEngine, ocrConfig),
        PlainTextDocumentExtractor(),
        DelimitedTextDocumentExtractor(ingestion.rowsPerBlock),
        RtfDocumentExtractor(),
        DocxDocumentExtractor(ingestion),
        DocDocumentExtractor(ingestion),
        PptxDocumentExtractor(ingestion),
        PptDocumentExtractor(ingestion),
        SpreadsheetDocumentExtractor(ingestion),
        HtmlDocumentExtractor(),
        EpubDocumentExtractor(ingestion),
        ImageDocumentExtractor(ocrEngine, ingestion, ocrConfig),
    )

    // Creates a brain in ws1 and returns its id, blocking until the repository call completes.
    fun brain(name: String = "Notes"): BrainId = runBlocking { brains.createBrain(workspaceId, name).id }

    // A snapshot of the documents flow's first emission, not a live view.
    fun documents(brainId: BrainId) = runBlocking { repository.observeDocumentsNow(brainId) }

    /** Collects [progress] and returns the last stage reported per file name. */
    fun finalStages(progress: Flow<ImportProgress>): Map<String, ImportProgress> =
        runBlocking { progress.toList() }.associateBy { it.displayName }

    // Counts only documents whose status is exactly Ready; Failed or in-progress ones are left
    // out.
    fun readyCount(brainId: BrainId) = documents(brainId).count { it.status == DocumentStatus.Ready }

    override fun close() {
        // The workspace database is closed first, then the global one.
        workspace.close()
        global.close()
    }

    companion object {
        /** Words the test model knows; any other word is an unknown token and carries no meaning. */
        val VOCABULARY = listOf(
            "apple", "orchard", "harvest", "cider", "pruning", "blossom", "tree", "fruit",
            "rocket", "engine", "launch", "orbit", "fuel", "thrust", "satellite", "space",
            "invoice", "payment", "budget", "revenue", "contract", "quarterly", "report", "tax",
        )

        /**
         * A Model2Vec model of the Potion descriptor's width: a word-level tokenizer over
         * [VOCABULARY] and one random unit row per word, words of one theme sharing a direction.
         */
        fun writeTestModel(directory: Path, installed: () -> Boolean = { true }): Model2VecEmbeddingModel {
            Files.createDirectories(directory)
            val tokenizer = directory.resolve("tokenizer.json")
            // [UNK] takes index 0 and each word takes its list position plus one, for example
            // apple 1, orchard 2 and tax 24.
            val vocab = (listOf("[UNK]") + VOCABULARY).withIndex().joinToString(",") { (i, w) -> "\"$w\":$i" }
            // A WordLevel tokenizer in the tokenizers JSON format: it lowercases, splits on
            // whitespace, and maps any word outside the vocabulary to [UNK].
            Files.writeString(
                tokenizer,
                """{"version":"1.0","truncation":null,"padding":null,"added_tokens":[],
                   "normalizer":{"type":"Lowercase"},"pre_tokenizer":{"type":"Whitespace"},
                   "post_processor":null,"decoder":null,
                   "model":{"type":"WordLevel","vocab":{$vocab},"unk_token":"[UNK]"}}""",
            )
            val dimensions = EmbeddingModelDescriptor.POTION_MULTILINGUAL_128M.dimensions
            // One row per vocabulary word plus the [UNK] row, so 25 rows.
            val rows = VOCABULARY.size + 1
            // Three base vectors with values in [-0.5, 0.5), each from a Random seeded with its
            // theme number, so the model is identical on every run.
            val themes = List(3) { theme -> FloatArray(dimensions) { Random(theme).nextFloat() - 0.5f } }
            val f32 = FloatArray(rows * dimensions)
            // Row 0 is never written and stays all zeros, so an unknown token adds nothing to an
            // embedding.
            for (row in 1 until rows) {
                val noise = Random(100 + row)
                for (d in 0 until dimensions) {
                    // (row - 1) / 8 picks the theme: rows 1 to 8 (apple to fruit) use theme 0,
                    // rows 9 to 16 (rocket to space) use theme 1, and rows 17 to 24 use theme 2.
                    // The noise stays within ±0.15 per dimension and is seeded with 100 + row, so
                    // words of one theme point in nearly the same direction.
                    f32[row * dimensions + d] = themes[(row - 1) / 8][d] + 0.3f * (noise.nextFloat() - 0.5f)
                }
            }
            // The last two arrays give every row the value 1 and map each row to its own index.
            val table = EmbeddingTable(dimensions, rows, null, f32, FloatArray(rows) { 1f }, IntArray(rows) { it })
            // The check runs inside loadEngine, so a disabled model throws
            // DocumentException(EmbeddingModelUnavailable) only when the engine is loaded, which
            // is what the import reports as a Failed status.
            return Model2VecEmbeddingModel(loadEngine = {
                if (!installed()) throw DocumentException(DocumentError.EmbeddingModelUnavailable)
                Model2Vec(LoadedModelAssets(table, true, 0, tokenizer))
            })
        }
    }
}

/**
 * Takes the flow's first emission, which is the current list of documents for the brain.
 */
private suspend fun SqlDelightDocumentRepository.observeDocumentsNow(brainId: BrainId) =
    observeDocuments(brainId).first()
