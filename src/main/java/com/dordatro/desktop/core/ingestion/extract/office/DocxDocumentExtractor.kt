package com.dordatro.desktop.core.ingestion.extract.office

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.TextNormalizer
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.settings.IngestionConfig
import org.apache.poi.xwpf.usermodel.IBodyElement
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable
import java.nio.file.Files
import java.nio.file.Path

/**
 * Extracts Word `.docx` documents with Apache POI (`poi-ooxml`) — paragraphs and
 * tables in document order, with Word `Heading N` styles driving the
 * heading-path metadata.
 *
 * Parsing runs via [OfficeSupport.parse]; the POI zip safeguards are reconciled inside
 * [OfficeSupport.configure].
 */
class DocxDocumentExtractor(config: IngestionConfig) : DocumentExtractor {

    /**
     * POI's zip limits are JVM-wide statics, so constructing an extractor with a different config
     * changes the limits for every extractor already built.
     */
    init {
        OfficeSupport.configure(config)
    }

    override val id: String = "docx"
    override val version: Int = 1
    override val supportedTypes: Set<SupportedDocumentType> = setOf(SupportedDocumentType.DOCX)

    /**
     * Opening the file also runs inside parse, so a failure to read the path is mapped to a
     * DocumentError like any parse failure.
     */
    override fun extract(source: Path): CanonicalDocument = OfficeSupport.parse {
        Files.newInputStream(source).use { input ->
            XWPFDocument(input).use { document ->
                OfficeSupport.requireText(CanonicalDocument(blocksOf(document)))
            }
        }
    }

    /**
     * Walks the body's paragraphs and tables in document order, tracking a heading
     * stack from Word's `Heading N` paragraph styles.
     */
    private fun blocksOf(document: XWPFDocument): List<SourceBlock> {
        val headings = HeadingStack()
        val blocks = mutableListOf<SourceBlock>()

        fun emit(raw: String, path: List<String>) {
            val text = TextNormalizer.normalize(raw).trim()
            if (text.isEmpty()) return
            // Ordinals are 1-based and count only emitted blocks, so skipped blank paragraphs
            // leave no gaps; each table row takes its own ordinal.
            val ordinal = blocks.size + 1
            blocks += SourceBlock(
                text = text,
                anchor = SourceAnchor.ParagraphAnchor(paragraphStart = ordinal, paragraphEnd = ordinal),
                headingPath = path,
            )
        }

        for (element in document.bodyElements) {
            when (element) {
                is XWPFParagraph -> {
                    val level = headingLevel(document, element)
                    // The heading is pushed before emit, so a heading paragraph's own path ends
                    // with its title.
                    if (level != null && element.text.isNotBlank()) {
                        headings.push(level, element.text.trim())
                    }
                    emit(element.text, headings.path())
                }
                is XWPFTable -> for (row in element.rows) {
                    // Each table row becomes one block, with cells trimmed and joined in column
                    // order.
                    emit(row.tableCells.joinToString(OfficeSupport.CELL_SEPARATOR) { it.text.trim() }, headings.path())
                }
                else -> ignore(element) // section breaks and any other body elements carry no text blocks
            }
        }
        return blocks
    }

    /**
     * The heading level of [paragraph], or `null` if it is not a heading. Checks the
     * built-in `Heading N` / `heading N` style id and name forms, then falls back to
     * the paragraph's outline level.
     */
    private fun headingLevel(document: XWPFDocument, paragraph: XWPFParagraph): Int? {
        // The style id is tried before the style name, so either form can mark a heading.
        val candidates = listOfNotNull(paragraph.style, paragraph.style?.let { document.styles?.getStyle(it)?.name })
        for (candidate in candidates) {
            // matchEntire with a single digit means "Heading 10" is not a match and falls through
            // to the outline level; "Heading 0" is clamped to level 1.
            HEADING_STYLE.matchEntire(candidate.trim())?.let { match ->
                return match.groupValues[1].toInt().coerceIn(1, MAX_LEVEL)
            }
        }
        // Fallback: an explicit outline level (0-based) on the paragraph properties.
        return paragraph.ctp?.pPr?.outlineLvl?.`val`?.toString()?.toIntOrNull()
            ?.takeIf { it in 0 until MAX_LEVEL }?.plus(1)
    }

    private fun ignore(element: IBodyElement) {}

    private companion object {
        /** Matches Word heading style ids/names such as `Heading1`, `Heading 2`, `heading3`. */
        val HEADING_STYLE = Regex("""(?i)heading\s*(\d)""")

        /** Word supports heading levels 1 through 9; clamp anything outside this range. */
        const val MAX_LEVEL = 9
    }
}
