/*
 * Turns a `.pptx` file into a CanonicalDocument made of text blocks plus one page record per
 * slide. `extract` opens the deck and gives each slide a fresh SlideCollector, which gathers
 * title, shape, table and notes text into blocks. A recursive picture check sets each page's image
 * flag. Blocks from all slides are concatenated in slide order and passed to
 * `OfficeSupport.requireText`. `OfficeSupport.configure` runs in the constructor, so it has run
 * before any `extract` call.
 */
package com.dordatro.desktop.core.ingestion.extract.office

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.PageExtraction
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.TextNormalizer
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.settings.IngestionConfig
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.apache.poi.sl.usermodel.Placeholder
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFGroupShape
import org.apache.poi.xslf.usermodel.XSLFPictureShape
import org.apache.poi.xslf.usermodel.XSLFShape
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTextShape

/**
 * Extracts a `.pptx` deck into slide-ordered text blocks (title, body, tables, and
 * speaker notes).
 *
 * Each slide is a page; a picture shape (also inside a group) marks it
 * [PageExtraction.hasImages]. Tables are read row by row as cell text joined with
 * `" | "`. Grouped shapes are flattened so nested titles and bodies are not lost.
 */
class PptxDocumentExtractor(config: IngestionConfig) : DocumentExtractor {

    init {
        OfficeSupport.configure(config)
    }

    override val id = "pptx"
    override val version = 1
    override val supportedTypes = setOf(SupportedDocumentType.PPTX)

    override fun extract(source: Path): CanonicalDocument = try {
        Files.newInputStream(source).use { input ->
            XMLSlideShow(input).use { show ->
                val blocks = ArrayList<SourceBlock>()
                val pages = ArrayList<PageExtraction>()
                // Page numbers are 1-based, so slide index 0 becomes page 1.
                show.slides.forEachIndexed { index, slide ->
                    val pageNumber = index + 1
                    // A new collector per slide keeps blocks and heading from leaking across
                    // slides, and restarts `blockIndex` at 0 on each slide.
                    val slideBlocks = SlideCollector(pageNumber).collect(slide)
                    blocks += slideBlocks
                    // `emit` already drops blank text, so this is true exactly when the slide
                    // produced at least one block.
                    val hasText = slideBlocks.any { it.text.isNotBlank() }
                    val hasImage = slide.shapes.any { it.drawsPicture() }
                    pages += PageExtraction(pageNumber, hasText, hasImage, false)
                }
                OfficeSupport.requireText(CanonicalDocument(blocks, pages))
            }
        }
    } catch (error: DocumentException) {
        // Catch clauses are tried in order, so rethrowing here keeps an existing DocumentException
        // from reaching a later, broader clause and being translated again.
        throw error
    } catch (error: IOException) {
        throw OfficeSupport.translate(error)
    } catch (error: RuntimeException) {
        throw OfficeSupport.translate(error)
    } catch (error: OutOfMemoryError) {
        // Running out of memory on a large deck is reported as a resource limit instead of
        // escaping as an Error.
        throw DocumentException(DocumentError.ResourceLimitExceeded, error)
    }

    /** Drawn picture, including one nested inside a group. */
    private fun XSLFShape.drawsPicture(): Boolean = when (this) {
        is XSLFPictureShape -> true
        is XSLFGroupShape -> this.shapes.any { it.drawsPicture() }
        else -> false
    }

    /**
     * Per-slide block assembly: the title first (which also becomes the heading),
     * then the remaining shapes in order, then the body text of the speaker notes.
     */
    private class SlideCollector(private val pageNumber: Int) {
        private val blocks = ArrayList<SourceBlock>()
        /**
         * Stays empty until a title is found; because the title is emitted first, every later
         * block on the slide carries it.
         */
        private var heading: List<String> = emptyList()

        fun collect(slide: XSLFSlide): List<SourceBlock> {
            val shapes = flatten(slide.shapes)
            // The search runs on flattened shapes, so a title inside a group counts. Only the
            // first non-blank title is used; any other title shapes fall through to the loop below
            // as ordinary text.
            val title = shapes.filterIsInstance<XSLFTextShape>()
                .firstOrNull { it.isTitle && it.text.isNotBlank() }
            if (title != null) {
                heading = listOf(title.text.trim())
                emit(title.text)
            }
            shapes.forEach { shape ->
                if (shape === title) return@forEach
                when (shape) {
                    is XSLFTable -> shape.rows.forEach { row ->
                        emit(row.cells.joinToString(" | ") { it.text.trim() })
                    }
                    is XSLFTextShape -> emit(shape.text)
                    else -> Unit
                }
            }
            // Only body and non-placeholder text shapes are kept from the notes page, and they are
            // joined into a single block.
            slide.notes?.let { notes ->
                val body = flatten(notes.shapes)
                    .filterIsInstance<XSLFTextShape>()
                    .filter { it.textType == Placeholder.BODY || it.textType == Placeholder.NONE }
                    .joinToString("\n") { it.text }
                emit(body)
            }
            return blocks
        }

        /**
         * Depth-first recursion keeps the document order of shapes and drops the group containers
         * themselves.
         */
        private fun flatten(shapes: List<XSLFShape>): List<XSLFShape> = shapes.flatMap { shape ->
            if (shape is XSLFGroupShape) flatten(shape.shapes) else listOf(shape)
        }

        private val XSLFTextShape.isTitle: Boolean
            get() = textType == Placeholder.TITLE || textType == Placeholder.CENTERED_TITLE

        private fun emit(raw: String) {
            val text = TextNormalizer.normalize(raw).trim()
            // Text that is empty after normalizing and trimming produces no block.
            if (text.isEmpty()) return
            blocks += SourceBlock(
                text = text,
                anchor = SourceAnchor.PdfAnchor(pageNumber = pageNumber, blockIndex = blocks.size),
                headingPath = heading,
            )
        }
    }
}
