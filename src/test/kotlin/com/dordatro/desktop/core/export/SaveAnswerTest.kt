/*
 * Runs SaveAnswerAsDocument end to end: a Markdown answer with one citation becomes a Word
 * document that is marked, written to the picked path, and whose folder is remembered in JSON
 * settings. The picker returns a fixed path or null. The preview lookup always returns one excerpt
 * from page 3, and placeOf always yields "page 3", so the expected text can be stated exactly.
 * Apache POI reads the saved file back so its paragraphs can be checked.
 */
package com.dordatro.desktop.core.export

import com.dordatro.desktop.core.chat.CitationPreview
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.search.assemble.CitationSource
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.poi.xwpf.usermodel.XWPFDocument

class SaveAnswerTest {
    private val folder = Files.createTempDirectory("export")
    private val settings = JsonFileSettingsStore(folder.resolve("settings.json"), Dispatchers.IO, QuietLogger)
    /**
     * A range from page 3 to page 3 is a single page, which matches the place string the exporter
     * is given.
     */
    private val range = SourceRange.PdfPages(3, 3)
    /**
     * The label S1 matches the [S1] marker in the answer, and the export renders that marker as
     * source number 1.
     */
    private val citation = MessageCitation(
        messageId = ChatMessageId("m1"),
        ordinal = 0,
        sourceLabel = "S1",
        brainId = BrainId("b1"),
        brainDisplayNameSnapshot = "Notes",
        source = CitationSource(DocumentId("d1"), DocumentVersionId("v1"), "Harvest.pdf", range),
    )

    private fun exporter(target: java.nio.file.Path?) = SaveAnswerAsDocument(
        assembler = AnswerDocumentAssembler({ _, _ -> CitationPreview("Notes", "Harvest.pdf", range, "The press opens in autumn.") }),
        pickLocation = { _, _ -> target },
        settings = settings,
        labels = DocumentLabels("Sources", "page", "Source unavailable", "Support changed"),
        placeOf = { "page 3" },
        logger = QuietLogger,
        locale = { Locale.UK },
    )

    @Test
    fun `an answer is saved as a marked Word document with its cited source`() = runBlocking {
        val answer = "# Findings\n\nThe cider press opens **in autumn** [S1].\n\n- first point\n- second point"
        // The picked path has no extension, and the saved file gains .docx.
        val result = exporter(folder.resolve("Harvest answer")).save(SaveDocumentRequest("Harvest answer", answer, listOf(citation), includeSources = true))

        assertIs<SaveDocumentResult.Saved>(result)
        assertEquals("Harvest answer.docx", result.file.fileName.toString())
        assertTrue(ExportMark.isSavedAnswer(result.file))
        val text = Files.newInputStream(result.file).use { XWPFDocument(it).paragraphs.joinToString("\n") { p -> p.text } }
        // The bold markers are dropped and [S1] becomes a 1 attached directly to the sentence.
        assertTrue("The cider press opens in autumn1." in text, text)
        // List items gain a bullet, the heading comes from DocumentLabels, and the source entry
        // joins the file name and the place with an em dash.
        assertTrue("\u2022 first point" in text && "Sources" in text && "1. Harvest.pdf \u2014 page 3" in text, text)
        // The remembered export folder is the parent of the chosen file.
        assertEquals(folder.toString(), settings.get().exportLastFolder)
    }

    @Test
    fun `no picked location saves nothing`() = runBlocking {
        // A null location gives Cancelled, and the folder listing confirms that no .docx was
        // written.
        assertEquals(SaveDocumentResult.Cancelled, exporter(null).save(SaveDocumentRequest("x", "text", emptyList(), includeSources = false)))
        assertTrue(Files.list(folder).use { files -> files.noneMatch { it.toString().endsWith(".docx") } })
    }
}
