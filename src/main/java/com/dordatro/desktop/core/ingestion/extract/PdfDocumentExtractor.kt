/*
 * Turns a PDF file into a CanonicalDocument in one PDFBox pass and, when that finds no text, an
 * OCR pass. The file is opened once to strip positioned lines per page and to build a per-page
 * report of text, images, failures and labels. Lines are merged into blocks within each page and
 * classified against the font size most lines use across the whole document. The blocks then reach
 * a SectionAssembler in page order. Only when every assembled block is blank does the OCR path
 * run, over the image pages the report lists.
 */
package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.PageExtraction
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ocr.OcrEngine
import com.dordatro.desktop.core.ocr.OcrError
import com.dordatro.desktop.core.ocr.OcrException
import com.dordatro.desktop.core.ocr.OcrParagraphs
import com.dordatro.desktop.core.ocr.PdfPageRenderer
import com.dordatro.desktop.core.settings.OcrConfig
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Text PDF extractor: PDFBox collects the positioned lines of each page,
 * consecutive lines with equivalent attributes are merged into paragraph
 * blocks, and [PdfHeadingClassifier] decides which blocks are headings,
 * measured against the document's most common font size.
 *
 * When no block carries any text, pages that draw images but yielded no
 * text are OCR-recognised inline against the re-opened document, page by
 * page; [OcrConfig.maxPagesPerVersion] bounds how many pages are recognised.
 * The engine is resolved through [ocrEngine] on every OCR run.
 *
 * A non-empty [password] is used to open encrypted documents. An
 * [InvalidPasswordException] maps to [DocumentError.PasswordIncorrect] when a
 * password was given and to [DocumentError.PasswordRequired] when none was.
 */
internal class PdfDocumentExtractor(
    private val ocrEngine: () -> OcrEngine? = { null },
    private val ocrConfig: OcrConfig = OcrConfig(),
    private val password: String? = null,
) : DocumentExtractor {

    // Wraps a fixed engine in a lambda, so every OCR run gets the same instance; a null engine
    // makes any needed OCR fail with OcrUnavailable.
    constructor(
        ocrEngine: OcrEngine?,
        ocrConfig: OcrConfig = OcrConfig(),
        password: String? = null,
    ) : this({ ocrEngine }, ocrConfig, password)

    override val id: String = "pdf"
    override val version: Int = VERSION
    override val supportedTypes: Set<SupportedDocumentType> = setOf(SupportedDocumentType.PDF)

    override fun extract(source: Path): CanonicalDocument {
        // Checked first so that a missing file reports FileUnavailable instead of surfacing as an
        // IOException that collectPages maps to ExtractionFailed.
        if (!Files.exists(source)) {
            throw DocumentException(DocumentError.FileUnavailable)
        }
        val collected = collectPages(source)
        val pageLines = collected.lines
        val pageBlocks = pageLines.map { mergeLines(it) }
        // Computed over all pages together, so a page set mostly in large type is still measured
        // against the document-wide body size.
        val interiorSize = modalFontSize(pageLines)
        val blocks = assembleBlocks(pageBlocks, interiorSize)
        // Whitespace-only blocks don't count, so a document yielding only blank text still falls
        // through to OCR.
        if (blocks.any { it.text.isNotBlank() }) {
            return CanonicalDocument(blocks, collected.report)
        }
        // The report lists pages in order, so OCR covers image pages from first to last.
        val imagePages = collected.report.filter { it.hasImages && !it.hasText }.map { it.pageNumber }
        if (imagePages.isEmpty()) {
            throw DocumentException(DocumentError.NoExtractableText)
        }
        // OCR blocks replace the text pass entirely; only its page report is kept.
        val recognised = recogniseInline(source, imagePages)
        if (recognised.isEmpty()) {
            throw DocumentException(DocumentError.NoExtractableText)
        }
        return CanonicalDocument(recognised, collected.report)
    }

    private fun recogniseInline(source: Path, imagePages: List<Int>): List<SourceBlock> {
        // Resolved only once OCR is actually needed, and before the renderer opens the file.
        val engine = ocrEngine()
            ?: throw DocumentException(DocumentError.OcrUnavailable)
        return try {
            // Only the first maxPagesPerVersion image pages are recognised: image pages [2, 5, 9]
            // with a limit of 2 give blocks for pages 2 and 5 only. `use` closes the renderer even
            // when recognition throws.
            PdfPageRenderer.open(source, password).use { renderer ->
                imagePages.take(ocrConfig.maxPagesPerVersion).flatMap { page ->
                    val lines = engine.recognize(renderer.render(page, ocrConfig.dpi))
                    // The paragraph index restarts at 0 on each page, so a PdfAnchor is unique
                    // only together with its page number.
                    OcrParagraphs.build(lines, ocrConfig.minLineConfidence)
                        .mapIndexed { index, text ->
                            SourceBlock(
                                text,
                                SourceAnchor.PdfAnchor(page, index),
                                emptyList(),
                                true,
                            )
                        }
                }
            }
        } catch (error: OcrException) {
            // Engine unavailability and corruption both read as OcrUnavailable; a recognition
            // failure reads as ExtractionFailed. The OcrException stays attached as the cause.
            throw when (error.error) {
                OcrError.UNAVAILABLE, OcrError.CORRUPT -> DocumentException(DocumentError.OcrUnavailable, error)
                OcrError.FAILED -> DocumentException(DocumentError.ExtractionFailed, error)
            }
        }
    }

    /** An empty password is treated the same as no password. */
    private fun loadPdf(source: Path, password: String?): PDDocument =
        if (password.isNullOrEmpty()) {
            Loader.loadPDF(source.toFile())
        } else {
            Loader.loadPDF(source.toFile(), password)
        }

    private fun collectPages(source: Path): CollectedPages {
        try {
            // The report is built inside `use` because pageReport reads the pages and catalog,
            // which must happen before the document closes.
            loadPdf(source, password).use { document ->
                val stripper = LineCollectingStripper()
                // The returned string is ignored; the stripper's collected lines, read from its
                // pages list, are the result.
                stripper.getText(document)
                val lines = stripper.pages
                return CollectedPages(lines, pageReport(document, stripper))
            }
        } catch (error: InvalidPasswordException) {
            // Without a given password the document needs one; with one, it was wrong.
            throw DocumentException(
                if (password.isNullOrEmpty()) DocumentError.PasswordRequired
                else DocumentError.PasswordIncorrect,
                error,
            )
        } catch (error: IOException) {
            // InvalidPasswordException is an IOException, so its catch must stay above this one or
            // password problems would be reported as ExtractionFailed.
            throw DocumentException(DocumentError.ExtractionFailed, error)
        } catch (error: RuntimeException) {
            throw DocumentException(DocumentError.ExtractionFailed, error)
        }
    }

    private fun pageReport(
        document: PDDocument,
        stripper: LineCollectingStripper,
    ): List<PageExtraction> {
        val labels = pageLabels(document)
        // One entry per PDF page, numbered from 1. A page the stripper collected no lines for, or
        // has no list for, has hasText false.
        return (0 until document.numberOfPages).map { index ->
            val pageNumber = index + 1
            PageExtraction(
                pageNumber = pageNumber,
                hasText = stripper.pages.getOrNull(index).orEmpty().isNotEmpty(),
                hasImages = pageDrawsImages(document.getPage(index)),
                failed = index in stripper.failedPageIndexes,
                label = labels?.getOrNull(index)?.takeIf(String::isNotBlank),
            )
        }
    }

    // Failures while reading labels mean no labels at all, rather than a failed extraction.
    private fun pageLabels(document: PDDocument): Array<String>? = try {
        document.documentCatalog.pageLabels?.labelsByPageIndices
    } catch (_: IOException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    // Looks only at the page's own resource dictionary for image XObjects; any read error counts
    // as no images.
    private fun pageDrawsImages(page: PDPage): Boolean = try {
        val resources = page.resources
        resources != null && resources.xObjectNames.any(resources::isImageXObject)
    } catch (_: IOException) {
        false
    } catch (_: RuntimeException) {
        false
    }

    // Works on one page, so a paragraph running across a page break becomes two blocks.
    private fun mergeLines(lines: List<PdfLine>): List<PdfBlock> {
        val blocks = ArrayList<PdfBlock>()
        for (line in lines) {
            val last = blocks.lastOrNull()
            // The first line on a page always starts a block. Later lines join the previous block
            // unless a paragraph break is flagged or the attributes differ.
            val sameParagraph = last != null &&
                !line.paragraphBreakBefore &&
                attributesEquivalent(last.attributes, line.attributes)
            if (sameParagraph) {
                last.appendLine(line.text)
            } else {
                blocks += PdfBlock(line.attributes, StringBuilder(line.text))
            }
        }
        return blocks
    }

    // Sizes of 11.0 and 12.2 pt merge (difference 1.2), while 11.0 and 12.3 pt do not (1.3 >
    // 1.25); bold, italic and base family must match exactly.
    private fun attributesEquivalent(a: LineAttributes, b: LineAttributes): Boolean =
        a.isBold == b.isBold &&
            a.isItalic == b.isItalic &&
            abs(a.fontSizePt - b.fontSizePt) <= FONT_SIZE_MERGE_TOLERANCE_PT &&
            a.baseFamily == b.baseFamily

    /** Most common font size by line count; ties go to the smaller size. */
    private fun modalFontSize(pages: List<List<PdfLine>>): Float {
        val weights = HashMap<Int, Int>()
        for (page in pages) {
            for (line in page) {
                // Rounds to the nearest 0.1 pt, e.g. 11.96 pt → 119.6 → bucket 120 → 12.0 pt.
                val bucket = (line.attributes.fontSizePt * FONT_SIZE_BUCKETS_PER_PT).roundToInt()
                weights[bucket] = (weights[bucket] ?: 0) + 1
            }
        }
        // Count decides first; among equal counts, thenByDescending makes the smaller key rank
        // higher, so 40 lines at 10 pt and 40 at 12 pt yield 10.0 pt.
        val mode = weights.entries
            .maxWithOrNull(compareBy<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })
            ?: return DEFAULT_MODAL_FONT_SIZE_PT
        // Returns the bucket's rounded size, not any line's exact size.
        return mode.key / FONT_SIZE_BUCKETS_PER_PT
    }

    // Page numbers are 1-based from the list position. Blocks are fed in page and reading order,
    // which the assembler's sections depend on.
    private fun assembleBlocks(pageBlocks: List<List<PdfBlock>>, interiorSize: Float): List<SourceBlock> {
        val assembler = SectionAssembler()
        pageBlocks.forEachIndexed { pageIndex, blocks ->
            val pageNumber = pageIndex + 1
            for (block in blocks) {
                // Each block is judged against the same document-wide modal size.
                when (val classification = PdfHeadingClassifier.classify(
                    text = block.text,
                    fontSizePt = block.attributes.fontSizePt,
                    isBold = block.attributes.isBold,
                    modalFontSizePt = interiorSize,
                )) {
                    is PdfHeadingClassifier.Classification.Heading ->
                        assembler.addHeading(block.text, classification.level, pageNumber)
                    PdfHeadingClassifier.Classification.Body ->
                        assembler.addBody(block.text, pageNumber)
                    // Skipped entirely: no heading, no body block.
                    PdfHeadingClassifier.Classification.AbnormalHeading -> Unit
                }
            }
        }
        return assembler.build()
    }

    // Carries the lines and the report together so that one open of the PDF serves both.
    private class CollectedPages(
        val lines: List<List<PdfLine>>,
        val report: List<PageExtraction>,
    )

    private companion object {
        const val VERSION = 3

        /** Line font sizes within this many points merge into one paragraph run. */
        const val FONT_SIZE_MERGE_TOLERANCE_PT = 1.25f

        /** Font-size weighting buckets at 0.1 pt resolution. */
        const val FONT_SIZE_BUCKETS_PER_PT = 10f

        /** Fallback interior size when a PDF yields no lines. */
        const val DEFAULT_MODAL_FONT_SIZE_PT = 12f
    }
}
