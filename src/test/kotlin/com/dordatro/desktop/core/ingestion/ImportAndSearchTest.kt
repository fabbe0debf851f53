/*
 * Imports files through a DocumentRig and queries them. It covers keyword search across every
 * supported file kind, exact and exhaustive unit search, semantic ranking with the rig's test
 * model, and cursor paging. It also covers the failure stages for an image without OCR and for a
 * missing file. Unit searches use SqlDelightUnitSearchService built directly over the rig's
 * database and structure repository with the default ExactSearchConfig. Each test gets a fresh
 * rig, which is closed afterwards.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.search.NoResultsReason
import com.dordatro.desktop.core.search.SearchOutcome
import com.dordatro.desktop.core.search.SearchRequest
import com.dordatro.desktop.core.search.unit.ExhaustiveCursor
import com.dordatro.desktop.core.search.unit.ExhaustiveScope
import com.dordatro.desktop.core.search.unit.ExhaustiveScopeEntry
import com.dordatro.desktop.core.search.unit.SqlDelightUnitSearchService
import com.dordatro.desktop.core.settings.ExactSearchConfig
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class ImportAndSearchTest {
    private val rig = DocumentRig()

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `every supported kind imports and its words are found by search`() = runBlocking {
        val brain = rig.brain()
        val kinds = listOf("md", "txt", "csv", "tsv", "rtf", "html", "pdf", "docx", "pptx", "ppt", "xlsx", "xls", "epub")
        // Each file carries its own marker word, for example pdfmarker in note.pdf, so a hit on
        // that word can only come from that file.
        val files = kinds.map { kind -> TestFiles.write(rig.root.resolve("in"), "note.$kind", "The orchard ledger mentions ${kind}marker today") }

        val stages = rig.finalStages(rig.importDocuments.importFiles(brain, files))
        val documents = rig.documents(brain)
        // The collected stages are the failure message, so a file that did not reach Ready shows
        // its stage.
        assertEquals(kinds.size, documents.count { it.status == DocumentStatus.Ready }, "$stages")

        for (kind in kinds) {
            val outcome = rig.search.search(SearchRequest(brain, "${kind}marker"))
            assertIs<SearchOutcome.Results>(outcome, kind)
            // Only the top hit is checked, and it must belong to the file of this kind.
            val hit = outcome.hits.first()
            assertEquals("note.$kind", documents.single { it.id == hit.documentId }.displayName, kind)
        }
        // An unknown word gives NO_MATCHING_CHUNKS and a whitespace-only query gives EMPTY_QUERY;
        // the cast fails the test if either search returns Results.
        assertEquals(NoResultsReason.NO_MATCHING_CHUNKS, (rig.search.search(SearchRequest(brain, "absentword")) as SearchOutcome.NoResults).reason)
        assertEquals(NoResultsReason.EMPTY_QUERY, (rig.search.search(SearchRequest(brain, "  ")) as SearchOutcome.NoResults).reason)
    }

    @Test
    fun `unit search finds an exact phrase in one document and counts matches across the brain`() = runBlocking {
        val brain = rig.brain()
        val files = listOf(
            TestFiles.write(rig.root.resolve("in"), "one.txt", "The cider press opens in autumn.\n\nThe press is old."),
            TestFiles.write(rig.root.resolve("in"), "two.md", "# Notes\n\nA press release about cider."),
        )
        rig.finalStages(rig.importDocuments.importFiles(brain, files))
        val units = SqlDelightUnitSearchService(rig.db, rig.structure, rig.io, ExactSearchConfig())
        val one = rig.documents(brain).single { it.displayName == "one.txt" }

        // The repeated spaces in the query still match. Only the first paragraph of one.txt
        // contains "cider press", and two.md is outside this single-document search.
        assertEquals(listOf("The cider press opens in autumn."), units.exact(one.id, "cider   press").map { it.text })
        // Both files contain press and cider, so both are listed, and with two documents the
        // result is not truncated.
        val exhaustive = units.exhaustive(listOf(brain), listOf("press", "cider"), null)
        assertEquals(setOf("one.txt", "two.md"), exhaustive.documents.map { d -> rig.documents(brain).single { it.id == d.documentId }.displayName }.toSet())
        assertEquals(false, exhaustive.truncated)
    }

    @Test
    fun `an image fails as OCR unavailable when no OCR engine is installed`() {
        val brain = rig.brain()
        val image = TestFiles.write(rig.root.resolve("in"), "scan.png", "Scanned words")
        // The rig's default OCR engine is null, so an image import ends in OcrUnavailable.
        val stage = rig.finalStages(rig.importDocuments.importFiles(brain, listOf(image))).getValue("scan.png").stage
        assertEquals(ImportStage.Failed(DocumentError.OcrUnavailable), stage)
    }

    @Test
    fun `a file gone from disk fails as file unavailable`() {
        val brain = rig.brain()
        val gone = rig.root.resolve("in").resolve("gone.txt")
        // A path that does not exist still creates a document, and that document is left Failed
        // with the FileUnavailable code.
        val stage = rig.finalStages(rig.importDocuments.importFiles(brain, listOf(gone))).getValue("gone.txt").stage
        assertEquals(ImportStage.Failed(DocumentError.FileUnavailable), stage)
        assertEquals(DocumentStatus.Failed(DocumentError.FileUnavailable.code), rig.documents(brain).single().status)
    }

    @Test
    fun `semantic search finds a passage that shares no word with the query`() = runBlocking {
        val brain = rig.brain()
        val files = listOf(
            TestFiles.write(rig.root.resolve("in"), "trees.txt", "apple orchard harvest blossom"),
            TestFiles.write(rig.root.resolve("in"), "space.txt", "rocket engine launch orbit"),
        )
        rig.finalStages(rig.importDocuments.importFiles(brain, files))

        // No query word appears in either file, but all three words share theme 1 with the words
        // of space.txt, so ranking it first depends on the embedding vectors.
        val outcome = rig.search.search(SearchRequest(brain, "satellite thrust fuel"))
        assertIs<SearchOutcome.Results>(outcome)
        val top = rig.documents(brain).single { it.id == outcome.hits.first().documentId }
        assertEquals("space.txt", top.displayName)
    }

    // Each page's cursor is its last unit in sequence order, so no paragraph repeats or is skipped.
    @Test
    fun `exhaustive paging returns every matching paragraph once, in order`() = runBlocking {
        val brain = rig.brain()
        // The twenty paragraphs are separated by blank lines, and each contains "Orchard".
        val lines = (1..20).map { "Orchard note number $it is kept in the ledger." }
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(TestFiles.write(rig.root.resolve("in"), "notes.txt", lines.joinToString("\n\n")))))
        val units = SqlDelightUnitSearchService(rig.db, rig.structure, rig.io, ExactSearchConfig())
        val document = rig.documents(brain).single()
        val scope = ExhaustiveScope(listOf(ExhaustiveScopeEntry(brain, document.id, document.latestVersionId!!)))

        val seen = mutableListOf<String>()
        var cursor: ExhaustiveCursor? = null
        do {
            // With a page size of 2, the twenty matches span several pages, and the loop stops
            // when a page returns no cursor.
            val page = units.exhaustivePage(scope, listOf("orchard"), cursor, 2)
            seen += page.units.map { it.unit.text }
            cursor = page.nextCursor
        } while (cursor != null)
        // Comparing against the original list in order proves that no paragraph was repeated,
        // skipped or reordered across pages.
        assertEquals(lines, seen)
    }

    @Test
    fun `words in separate inline elements of an html page stay apart`() = runBlocking {
        val brain = rig.brain()
        val page = rig.root.resolve("in").resolve("inline.html")
        Files.createDirectories(page.parent)
        // The words sit in separate b and i elements separated by a space, with "opens" following
        // as a plain text node.
        Files.writeString(page, "<html><head><title>Page</title></head><body><div><b>cider</b> <i>press</i> opens</div></body></html>")
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(page)))
        val units = SqlDelightUnitSearchService(rig.db, rig.structure, rig.io, ExactSearchConfig())
        val document = rig.documents(brain).single()

        // The unit text reads "cider press opens", so the words of the separate inline elements
        // keep their spaces when the page's text is extracted.
        assertEquals(listOf("cider press opens"), units.exact(document.id, "cider press").map { it.text })
    }
}
