/*
 * Turns a legacy binary PowerPoint file into a CanonicalDocument. extract opens the file, parses
 * it with HSLFSlideShow and hands the show to toCanonicalDocument, which walks the slides in
 * order. For each slide it calls emitBlock for the title, each text paragraph and the joined
 * notes, then appends that slide's blocks and one PageExtraction numbered from 1. Parsing failures
 * leave extract as DocumentException.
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
import org.apache.poi.hslf.usermodel.HSLFPictureShape
import org.apache.poi.hslf.usermodel.HSLFSlideShow
import org.apache.poi.hslf.usermodel.HSLFTextParagraph

/**
 * Legacy `.ppt` extractor built on Apache POI's binary HSLF reader.
 *
 * Each slide is reported as one page; its title, text paragraphs and speaker notes become blocks.
 */
class PptDocumentExtractor(config: IngestionConfig) : DocumentExtractor {
  init {
    // Runs once per instance at construction, so it has already happened before any extract call.
    OfficeSupport.configure(config)
  }

  override val id = "ppt"

  override val version = 1

  override val supportedTypes = setOf(SupportedDocumentType.PPT)

  override fun extract(source: Path): CanonicalDocument {
    return try {
      Files.newInputStream(source).use { input -> HSLFSlideShow(input).use(::toCanonicalDocument) }
    } catch (e: DocumentException) {
      throw e
    } catch (e: IOException) {
      throw OfficeSupport.translate(e)
    } catch (e: RuntimeException) {
      throw OfficeSupport.translate(e)
    } catch (e: OutOfMemoryError) {
      // Running out of memory while parsing is reported as a resource limit rather than left to
      // propagate as an Error.
      throw DocumentException(DocumentError.ResourceLimitExceeded, e)
    }
  }

  private fun emitBlock(
      slideBlocks: MutableList<SourceBlock>,
      slideNumber: Int,
      heading: List<String>,
      raw: String,
  ) {
    // Text that is empty after normalizing and trimming adds no block. The anchor ordinal is the
    // list size before appending, so kept blocks number 0, 1, 2 with no gaps: a title, a blank
    // paragraph and a body get ordinals 0 and 1.
    val text = TextNormalizer.normalize(raw).trim()
    if (text.isEmpty()) return
    slideBlocks +=
        SourceBlock(
            text = text,
            anchor = SourceAnchor.PdfAnchor(slideNumber, slideBlocks.size),
            headingPath = heading,
        )
  }

  private fun toCanonicalDocument(show: HSLFSlideShow): CanonicalDocument {
    val blocks = mutableListOf<SourceBlock>()
    val pages = mutableListOf<PageExtraction>()
    show.slides.forEachIndexed { index, slide ->
      val slideNumber = index + 1
      val slideBlocks = mutableListOf<SourceBlock>()
      val title = slide.title?.trim()?.takeIf { it.isNotEmpty() }
      val titleHierarchy = if (title != null) listOf(title) else emptyList()
      if (title != null) {
        emitBlock(
            slideBlocks = slideBlocks,
            slideNumber = slideNumber,
            heading = titleHierarchy,
            raw = title,
        )
      }
      slide.textParagraphs.forEach { paragraphs ->
        val paragraphText = HSLFTextParagraph.getText(paragraphs)
        // A paragraph whose trimmed raw text equals the title is skipped, so the title already
        // emitted as its own block is not repeated.
        if (title != null && paragraphText.trim() == title) return@forEach
        emitBlock(
            slideBlocks = slideBlocks,
            slideNumber = slideNumber,
            heading = titleHierarchy,
            raw = paragraphText,
        )
      }
      // Speaker notes are added to the slide as one block.
      slide.notes?.let { notes ->
        emitBlock(
            slideBlocks = slideBlocks,
            slideNumber = slideNumber,
            heading = titleHierarchy,
            raw = notes.textParagraphs.joinToString("\n") { HSLFTextParagraph.getText(it) },
        )
      }
      blocks += slideBlocks
      pages +=
          PageExtraction(
              pageNumber = slideNumber,
              hasText = slideBlocks.any { it.text.isNotBlank() },
              hasImages = slide.shapes.any { it is HSLFPictureShape },
              failed = false,
          )
    }
    return OfficeSupport.requireText(CanonicalDocument(blocks, pages))
  }
}
