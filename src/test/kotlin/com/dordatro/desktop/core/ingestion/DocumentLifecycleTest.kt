/*
 * Follows a document through its life in one brain over a DocumentRig: folder import, linking of
 * duplicate bytes, retry after a failed embedding, deletion and version replacement. Each test
 * creates a brain and passes paths to the import use case. It reduces the progress flow to the
 * last stage per file name, then checks repository rows, the stored file folder and search hits.
 * The rig is closed after every test, so databases and files do not carry over between tests.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.search.SearchOutcome
import com.dordatro.desktop.core.search.SearchRequest
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DocumentLifecycleTest {
    private val rig = DocumentRig()
    private val inbox = rig.root.resolve("in")

    @AfterTest
    fun close() = rig.close()

    /**
     * True only when search returns Results; NoResults or any other outcome counts as not found.
     */
    private fun found(brain: com.dordatro.desktop.core.domain.ids.BrainId, word: String) =
        runBlocking { rig.search.search(SearchRequest(brain, word)) } is SearchOutcome.Results

    @Test
    fun `a folder imports its supported files and an empty folder is refused`() {
        val brain = rig.brain()
        val folder = inbox.resolve("folder")
        TestFiles.write(folder, "a.md", "first page")
        TestFiles.write(folder.resolve("sub"), "b.txt", "second page")
        // The dot-file and the .xyz file are expected to be skipped. Only a.md and the nested
        // b.txt become documents, which also shows that the walk descends into sub.
        TestFiles.write(folder, ".hidden.txt", "hidden page")
        Files.writeString(folder.resolve("notes.xyz"), "unsupported")
        val empty = Files.createDirectories(inbox.resolve("empty"))

        // Both folders go into one call. Stages are keyed by display name, so the empty folder's
        // entry is "empty".
        val stages = rig.finalStages(rig.importDocuments.importPaths(brain, listOf(folder, empty)))

        assertEquals(setOf("a.md", "b.txt"), rig.documents(brain).map { it.displayName }.toSet())
        assertEquals(ImportStage.Failed(DocumentError.FolderEmpty), stages.getValue("empty").stage)
    }

    @Test
    fun `the same bytes under another name link to the existing document`() = runBlocking {
        val brain = rig.brain()
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(TestFiles.write(inbox, "one.txt", "twin words"))))
        val original = rig.documents(brain).single()

        val stage = rig.finalStages(rig.importDocuments.importFiles(brain, listOf(TestFiles.write(inbox, "two.txt", "twin words"))))
            .getValue("two.txt").stage

        // The same bytes under a new name yield Linked with the first document's id and no second
        // document, while its source list grows to two entries.
        assertEquals(ImportStage.Linked(original.id), stage)
        assertEquals(listOf(original.id), rig.documents(brain).map { it.id })
        assertEquals(2, rig.sources.getSourcesForDocument(original.id).size)
    }

    @Test
    fun `a failed import is retried from its stored copy`() {
        val brain = rig.brain()
        // With the model off, indexing fails after the file is stored, which leaves a Failed
        // document whose status holds the error's code.
        rig.modelInstalled = false
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(TestFiles.write(inbox, "late.txt", "patient words"))))
        val failed = rig.documents(brain).single()
        assertEquals(DocumentStatus.Failed(DocumentError.EmbeddingModelUnavailable.code), failed.status)

        rig.modelInstalled = true
        // Retry takes only the document id, so the bytes must come from the copy stored at the
        // first import.
        val stage = rig.finalStages(RetryImportUseCase(rig.importDocuments).retry(failed.id)).getValue("late.txt").stage

        assertEquals(ImportStage.Ready, stage)
        assertEquals(DocumentStatus.Ready, rig.documents(brain).single().status)
        assertTrue(found(brain, "patient"))
    }

    @Test
    fun `deleting a document removes its rows, files and search hits`() = runBlocking {
        val brain = rig.brain()
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(TestFiles.write(inbox, "gone.txt", "vanishing words"))))
        val document = rig.documents(brain).single()
        val storedFolder = rig.root.resolve("workspaces/ws1/documents").resolve(document.id.value)
        assertTrue(Files.isDirectory(storedFolder))

        // One delete call has to clear the repository row, the stored folder and the search
        // entries together.
        DeleteDocumentUseCase(rig.repository, rig.fileStore, rig.io, rig.logger).delete(document.id)

        assertNull(rig.repository.getDocument(document.id))
        assertFalse(Files.exists(storedFolder))
        assertFalse(found(brain, "vanishing"))
    }

    @Test
    fun `replacing a version re-indexes new content and identical bytes change nothing`() = runBlocking {
        val brain = rig.brain()
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(TestFiles.write(inbox, "plan.txt", "draft wording"))))
        val before = rig.documents(brain).single()

        // Different bytes give a new latest version id, the new words become searchable and the
        // old ones drop out.
        val replaced = rig.finalStages(rig.importDocuments.replaceVersion.replace(before.id, TestFiles.write(inbox, "plan2.txt", "final wording")))
        assertEquals(ImportStage.Ready, replaced.values.single().stage)
        val after = rig.documents(brain).single()
        assertNotEquals(before.latestVersionId, after.latestVersionId)
        assertTrue(found(brain, "final"))
        assertFalse(found(brain, "draft"))

        // Replacing with the bytes that are already current yields Linked and leaves the version
        // id unchanged.
        val same = rig.finalStages(rig.importDocuments.replaceVersion.replace(before.id, inbox.resolve("plan2.txt")))
        assertIs<ImportStage.Linked>(same.values.single().stage)
        assertEquals(after.latestVersionId, rig.documents(brain).single().latestVersionId)
    }
}
