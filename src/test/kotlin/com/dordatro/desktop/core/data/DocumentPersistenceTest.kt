/*
 * Drives one document through the import persistence path and the document repository on a real
 * workspace database. The document is created as importing and given its canonical content. Its
 * first attempt to become ready is refused, and a later one is accepted, after which it is read
 * back and deleted. Both classes share the handle's write lock and one SyncMutationRecorder that
 * appends to the published list. The test can therefore check which sync mutations the writes
 * produced and in what order.
 */
package com.dordatro.desktop.core.data

import com.dordatro.desktop.core.data.document.SqlDelightDocumentRepository
import com.dordatro.desktop.core.data.document.SqlDelightImportPersistence
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionReport
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DocumentPersistenceTest {
    private val handle = openWorkspace(Files.createTempDirectory("import").resolve("workspace_ws1.sqlite"))
    private val db = handle.database
    private val t0 = Instant.parse("2024-03-01T10:00:00Z")
    /**
     * Collects every mutation recorded by either class, in call order.
     */
    private val published = mutableListOf<LocalSyncMutation>()
    private val recorder = object : SyncMutationRecorder {
        // Appends with no filtering, so published holds exactly what the persistence and
        // repository calls asked to record.
        override fun recordInCurrentTransaction(mutation: LocalSyncMutation) { published += mutation }
    }
    private val persistence = SqlDelightImportPersistence(db, Clock.systemUTC(), Dispatchers.IO, QuietLogger, handle.writeLock, recorder)
    private val documents = SqlDelightDocumentRepository(db, Dispatchers.IO, QuietLogger, handle.writeLock, recorder)

    private val brain = BrainId("b1")
    private val docId = DocumentId("d1")
    private val versionId = DocumentVersionId("v1")
    /**
     * The text is 25 characters long. That length feeds the version size, the chunk and unit
     * lengths, and the fileSizeBytes asserted later.
     */
    private val text = "Invoice 42 is due in May."

    @AfterTest
    fun close() = handle.close()

    @Test
    fun `a document, its version, text and chunks are stored, made ready and read back`() = runBlocking {
        // The brain row is written first through raw queries, before any document that names it.
        db.brainQueries.insertBrain(brain.value, "Brain", false, t0, t0, null)
        persistence.createImportingDocument(Document(docId, brain, "invoice.md", "text/markdown", "md", null, DocumentStatus.Importing, t0, t0))
        // The version size is the text length, 25, which is what the document entry later reports
        // as fileSizeBytes.
        val version = DocumentVersion(versionId, docId, "sha", text.length.toLong(), "files/v1.md", "markdown", 1, t0)
        // One Markdown anchor serves as the chunk's start and end and as the canonical block's
        // anchor.
        val anchor = SourceAnchor.MarkdownAnchor(1, 1)
        val chunk = DocumentChunk(DocumentChunkId("c1"), docId, versionId, brain, 0, text, listOf("Invoices"), anchor, anchor, text.length)
        // A single paragraph unit at index 0 covers the whole text, with native extraction.
        val unit = AddressableUnit(UnitId("u1"), brain, docId, versionId, UnitType.PARAGRAPH, null, 0, null, null, null, 0, text,
            ExtractionMethod.NATIVE, false, text.length, "hash-u1")
        val canonical = CanonicalDocument(listOf(SourceBlock(text, anchor, listOf("Invoices"))))
        // Stores the text, the canonical blocks, the chunk, the structure with its extraction
        // report and the chunk-to-unit link in one call; nothing is indexed or embedded yet.
        persistence.persistCanonicalContent(
            version, text, canonical, listOf(chunk),
            VersionStructure(listOf(unit), emptyList(), ExtractionReport(versionId, null, 0, 0, 0, 0, 1, emptyList())),
            listOf(ChunkUnitLink(chunk.id, unit.id, 0)),
        )
        assertEquals(listOf(chunk), persistence.getChunks(versionId))
        assertEquals(text, persistence.getCanonicalText(versionId))
        assertEquals(canonical, persistence.getCanonicalDocument(versionId))
        assertEquals(listOf(versionId), persistence.listVersions(docId).map { it.id })

        // READY needs every chunk in the lexical index and embedded; a version short of it stays IMPORTING.
        val refused = assertFailsWith<DocumentException> { persistence.markReadyVerified(docId, versionId, "model") }
        assertEquals(DocumentError.LexicalIndexingFailed, refused.error)
        // executeAsOne holds because exactly one chunk was persisted for the version.
        val row = db.documentChunkQueries.selectChunksForVersion(versionId.value).executeAsOne()
        // The FTS row is keyed by the chunk's internal id and carries its text, brain and chunk
        // id.
        db.documentChunkFtsQueries.insertFtsRow(row.internal_id, row.text, null, brain.value, row.id)
        // The model named in markReadyVerified is registered before the chunk embedding that
        // refers to it, and an eight-byte vector is then stored for the chunk.
        db.embeddingQueries.upsertEmbeddingModel("model", "up", "r1", 2, true, "f32le", "sha", t0)
        db.embeddingQueries.upsertChunkEmbedding(row.id, "model", ByteArray(8), t0)
        // Now that the index row and the embedding both exist, the same call succeeds.
        persistence.markReadyVerified(docId, versionId, "model")

        assertEquals(DocumentStatus.Ready, documents.getDocument(docId)?.status)
        val entry = documents.observeDocumentEntries(brain).first().single()
        // The single entry reports v1 as its latest version and the version size as its file size.
        assertEquals(versionId, entry.document.latestVersionId)
        assertEquals(text.length.toLong(), entry.fileSizeBytes)
        // Exactly two mutations were recorded over the whole run, the document before its version,
        // so the refused call recorded none.
        assertEquals(listOf(SyncEntityType.DOCUMENT, SyncEntityType.DOCUMENT_VERSION), published.map { it.entityType })

        // Deleting the document also removes its chunks, which is checked through the raw count
        // query.
        documents.deleteDocument(docId)
        assertNull(documents.getDocument(docId))
        assertEquals(0L, db.documentChunkQueries.countChunksForVersion(versionId.value).executeAsOne())
    }
}
