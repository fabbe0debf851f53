/*
 * Builds RunAutoSyncPass from a DocumentRig's services and runs passes over one folder linked to a
 * brain, changing the folder's files between passes. Progress reports go through the trailing
 * lambda into progress, and import follow-ups are counted in followUps. Each pass summary is
 * checked for what changed since the previous pass: two files added, then one updated and one
 * marked missing, then one revived, then nothing at all.
 */
package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.data.autosync.SqlDelightAutoSyncRepository
import com.dordatro.desktop.core.domain.autosync.PassSummary
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.ingestion.DeleteDocumentUseCase
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.FolderExpander
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.ingestion.web.KtorWebPageFetcher
import com.dordatro.desktop.core.ingestion.web.createWebFetchClient
import com.dordatro.desktop.core.search.SearchOutcome
import com.dordatro.desktop.core.search.SearchRequest
import com.dordatro.desktop.core.settings.AutoSyncConfig
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** An auto-sync pass as `WorkspaceAutoSyncRunner` builds it, over a folder linked to a brain. */
class AutoSyncPassTest {
    private val rig = DocumentRig()
    private val repository = SqlDelightAutoSyncRepository(rig.db, rig.io, rig.logger, rig.lock)
    /**
     * Collects every progress report in order; a null report is expected last, once a pass is
     * over.
     */
    private val progress = mutableListOf<FolderProgress?>()
    private var followUps = 0
    private val client = createWebFetchClient(rig.ingestion.web)
    /**
     * ensureEmbeddingsReviveMarker does nothing here, and queueImportFollowUps only counts calls,
     * which the test checks at the end.
     */
    private val pass = RunAutoSyncPass(
        AutoSyncPassServices(
            repository = repository,
            documents = rig.repository,
            sources = rig.sources,
            importDocuments = rig.importDocuments,
            deleteDocument = DeleteDocumentUseCase(rig.repository, rig.fileStore, rig.io, rig.logger),
            webFetcher = KtorWebPageFetcher(client, rig.ingestion.web, rig.root.resolve("web-fetch"), rig.logger),
            rawStore = rig.fileStore,
            scanner = FolderScanner(FolderExpander(rig.ingestion), rig.io),
            ensureEmbeddingsReviveMarker = {},
            queueImportFollowUps = { followUps++ },
        ),
        AutoSyncConfig(),
        rig.ingestion,
        rig.io,
        rig.clock,
        rig.logger,
    ) { progress += it }

    @AfterTest
    fun close() {
        client.close()
        rig.close()
    }

    private fun run(brain: com.dordatro.desktop.core.domain.ids.BrainId): PassSummary = runBlocking {
        // The deadline is 600 seconds away. A null nextCursor means the pass finished rather than
        // stopping early to be resumed.
        val result = pass.run(brain, eligible = true, cursor = null, deadline = Instant.now().plusSeconds(600), trigger = PassTrigger.MANUAL)
        assertNull(result.nextCursor)
        result.summary
    }

    @Test
    fun `a linked folder is added, updated, marked missing and revived`() = runBlocking {
        val brain = rig.brain()
        val folder = rig.root.resolve("linked")
        val a = TestFiles.write(folder, "a.md", "orchard notes")
        val b = TestFiles.write(folder, "b.txt", "draft budget")
        assertIs<LinkFolderResult.Linked>(LinkFolder(repository, rig.clock).link(brain, folder))
        // Linking the same folder a second time returns AlreadyLinked and does not create a second
        // link.
        assertEquals(LinkFolderResult.AlreadyLinked, LinkFolder(repository, rig.clock).link(brain, folder))

        assertEquals(2, run(brain).added)
        assertEquals(2, rig.readyCount(brain))
        // The first report carries the folder's id with the values 0, 2 and 0.
        assertEquals(FolderProgress(progress.filterNotNull().first().folderId, 0, 2, 0), progress.filterNotNull().first())
        assertEquals(null, progress.last())

        // b changes, a goes away.
        Files.writeString(b, "final budget")
        // The modification time is moved a minute ahead, so b's timestamp differs from the one the
        // first pass saw.
        Files.setLastModifiedTime(b, FileTime.from(Instant.now().plus(Duration.ofMinutes(1))))
        // a's bytes are kept so that the file can be restored byte for byte later.
        val aBytes = Files.readAllBytes(a)
        Files.delete(a)
        val second = run(brain)
        assertEquals(1 to 1, second.updated to second.markedMissing)
        assertTrue(rig.search.search(SearchRequest(brain, "final")) is SearchOutcome.Results)
        // The deleted file's document is kept, with status MissingAtSource, and is not removed.
        assertEquals(DocumentStatus.MissingAtSource, rig.documents(brain).single { it.displayName == "a.md" }.status)

        // a comes back with the same bytes.
        Files.write(a, aBytes)
        // Restoring the same bytes revives the missing document, which brings the ready count back
        // to 2.
        assertEquals(1, run(brain).revived)
        assertEquals(2, rig.readyCount(brain))
        // A pass over unchanged files reports zero across all four counts.
        assertEquals(0, run(brain).let { it.added + it.updated + it.revived + it.markedMissing })
        assertTrue(followUps > 0)
    }
}
