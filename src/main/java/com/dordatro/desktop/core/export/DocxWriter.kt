/*
 * Builds a .docx in memory with Apache POI and writes it out once. Metadata and page size are set
 * first, then content is appended in reading order, because each createParagraph goes to the end
 * of the body. Headings, list items and table cells all format their text through inlines, so runs
 * look the same everywhere. The sources section is written only when there are sources.
 */
package com.dordatro.desktop.core.export

import java.io.OutputStream
import java.math.BigInteger
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.UnderlinePatterns
import org.apache.poi.xwpf.usermodel.VerticalAlign
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTableCell

/**
 * Writes an [AnswerDocument] as a Word (.docx) file with Apache POI: the title, the date line,
 * the blocks in order, then the numbered sources. The file carries [ExportMark]'s creator and
 * custom property, so a saved answer is recognised when it is added back.
 */
object DocxWriter {

    private const val MONOSPACE = "Courier New"
    private const val TITLE_POINTS = 20
    private const val BODY_POINTS = 11
    /**
     * 1440 twips make an inch, so 360 is a quarter inch. Depth 0 indents 360 twips and depth 1
     * indents 720.
     */
    private const val LIST_INDENT_TWIPS = 360
    /**
     * A heading level outside 1..3 falls back to BODY_POINTS in block.
     */
    private val HEADING_POINTS = mapOf(1 to 16, 2 to 14, 3 to 12)

    fun write(document: AnswerDocument, out: OutputStream) {
        // use closes the POI document after it has been written.
        XWPFDocument().use { docx ->
            docx.properties.coreProperties.creator = ExportMark.CREATOR
            docx.properties.coreProperties.title = document.title
            docx.properties.customProperties.addProperty(ExportMark.PROPERTY, true)
            pageSize(docx, document.paper)

            docx.createParagraph().createRun().apply {
                setText(document.title)
                isBold = true
                fontSize = TITLE_POINTS
            }
            if (document.dateLine.isNotBlank()) {
                docx.createParagraph().createRun().apply {
                    setText(document.dateLine)
                    isItalic = true
                }
            }
            document.blocks.forEach { block(docx, it) }
            if (document.sources.isNotEmpty()) sources(docx, document)
            docx.write(out)
        }
    }

    private fun pageSize(docx: XWPFDocument, paper: Paper) {
        // The page size belongs to a section-properties element added at the end of the body.
        val section = docx.document.body.addNewSectPr()
        val size = section.addNewPgSz()
        // Twentieths of a point: A4 is 210 x 297 mm, Letter 8.5 x 11 in.
        when (paper) {
            // Each size is inches times 1440, for example Letter width 8.5 × 1440 = 12,240. A4
            // width is 210 mm / 25.4 × 1440 ≈ 11,906.
            Paper.A4 -> { size.w = BigInteger.valueOf(11_906); size.h = BigInteger.valueOf(16_838) }
            Paper.LETTER -> { size.w = BigInteger.valueOf(12_240); size.h = BigInteger.valueOf(15_840) }
        }
    }

    private fun block(docx: XWPFDocument, block: DocBlock) {
        when (block) {
            is DocBlock.Paragraph -> inlines(docx.createParagraph(), block.inlines)
            is DocBlock.Heading -> {
                inlines(docx.createParagraph(), block.inlines, bold = true, points = HEADING_POINTS[block.level] ?: BODY_POINTS)
            }
            is DocBlock.ListItem -> {
                val paragraph = docx.createParagraph()
                paragraph.indentationLeft = LIST_INDENT_TWIPS * (block.depth + 1)
                // An ordered item without a number shows as "1. ".
                paragraph.createRun().setText(if (block.ordered) "${block.number ?: 1}. " else "\u2022 ")
                inlines(paragraph, block.inlines)
            }
            is DocBlock.Table -> table(docx, block)
            is DocBlock.Code -> {
                val run = docx.createParagraph().createRun()
                run.fontFamily = MONOSPACE
                // Every line goes into one monospace run with a break before each line after the
                // first, so the code block stays a single paragraph.
                block.text.lines().forEachIndexed { index, line ->
                    if (index > 0) run.addBreak()
                    run.setText(line, index)
                }
            }
        }
    }

    private fun table(docx: XWPFDocument, block: DocBlock.Table) {
        // The column count is the wider of the header and the widest row, and at least 1. For
        // example, a header of 2 with rows of 3 and 1 gives 3 columns, and an empty table gives 1.
        val columns = block.header.size.coerceAtLeast(block.rows.maxOfOrNull { it.size } ?: 0).coerceAtLeast(1)
        // The extra row holds the header.
        val table = docx.createTable(block.rows.size + 1, columns)
        fun fill(cell: XWPFTableCell, runs: List<DocInline>, column: Int, bold: Boolean) {
            val paragraph = cell.paragraphs.first()
            // A column without an alignment, or with any other value, is aligned left.
            paragraph.alignment = when (block.alignments.getOrNull(column)) {
                DocAlign.CENTER -> ParagraphAlignment.CENTER
                DocAlign.END -> ParagraphAlignment.RIGHT
                else -> ParagraphAlignment.LEFT
            }
            inlines(paragraph, runs, bold = bold)
        }
        block.header.forEachIndexed { column, runs -> fill(table.getRow(0).getCell(column), runs, column, bold = true) }
        block.rows.forEachIndexed { index, row ->
            row.forEachIndexed { column, runs ->
                if (column < columns) fill(table.getRow(index + 1).getCell(column), runs, column, bold = false)
            }
        }
    }

    private fun inlines(paragraph: XWPFParagraph, inlines: List<DocInline>, bold: Boolean = false, points: Int? = null) {
        for (inline in inlines) {
            // A link gets a hyperlink run, and the underline below marks it.
            val run = if (inline.link != null) paragraph.createHyperlinkRun(inline.link) else paragraph.createRun()
            run.setText(inline.text)
            // Raised runs keep the default size, so a superscript inside a heading is not enlarged
            // to the heading size.
            if (points != null && !inline.raised) run.fontSize = points
            if (inline.bold || bold) run.isBold = true
            if (inline.italic) run.isItalic = true
            if (inline.code) run.fontFamily = MONOSPACE
            if (inline.link != null) run.underline = UnderlinePatterns.SINGLE
            // POI's setSubscript sets the vertical position; SUPERSCRIPT raises the text.
            if (inline.raised) run.setSubscript(VerticalAlign.SUPERSCRIPT)
        }
    }

    private fun sources(docx: XWPFDocument, document: AnswerDocument) {
        docx.createParagraph().createRun().apply {
            setText(document.labels.sourcesHeading)
            isBold = true
            // The sources heading uses the level-2 heading size, 14 points.
            fontSize = HEADING_POINTS.getValue(2)
        }
        for (source in document.sources) {
            val paragraph = docx.createParagraph()
            // The number comes from the source itself, not from its position in the list.
            paragraph.createRun().setText("${source.number}. ${source.documentName}")
            // The em-dash separator and place are added only when the place is not blank.
            if (source.place.isNotBlank()) paragraph.createRun().setText(" \u2014 ${source.place}")
            source.excerpt?.let { excerpt ->
                paragraph.createRun().apply {
                    // Excerpt and note start new lines inside the same paragraph as the source.
                    addBreak()
                    setText("\u201C$excerpt\u201D")
                    isItalic = true
                }
            }
            source.note?.let { note ->
                paragraph.createRun().apply {
                    addBreak()
                    setText(note)
                }
            }
        }
    }
}
