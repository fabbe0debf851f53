package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.ingestion.TextNormalizer
import java.io.IOException
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * PDFBox text stripper that collects position-sorted text lines per page and
 * remembers each line's dominant font attributes.
 *
 * A failure while processing a single page is trapped per page (see
 * [processPage]) so one bad page loses its own text rather than sinking the
 * whole document; the page index is recorded in [failedPageIndexes].
 */
internal class LineCollectingStripper : PDFTextStripper() {
    init {
        // Orders text by page position rather than by content-stream order.
        sortByPosition = true
    }

    /** Lines in reading order, grouped by page. */
    val pages: MutableList<MutableList<PdfLine>> = mutableListOf()

    /** Page indexes whose content failed to parse, so some of their text is missing. */
    val failedPageIndexes: MutableSet<Int> = mutableSetOf()

    /**
     * Text written by one [writeString] call, with the font size and name of
     * its first glyph. The longest run of a line decides the line's attributes.
     */
    private data class Run(
        val length: Int,
        val fontSizePt: Float,
        val fontName: String,
    )

    private val lineText = StringBuilder()
    private val runs = mutableListOf<Run>()

    // Set by a paragraph separator; marks the next emitted line as starting a new paragraph.
    private var paragraphBreakPending = false

    override fun startPage(page: PDPage) {
        // Flush any partial line left over before this page starts.
        finishLine()
        // The new list must exist before the super call so lines emitted on this page land in it;
        // the flush above still goes to the previous page.
        pages.add(mutableListOf())
        super.startPage(page)
    }

    override fun endPage(page: PDPage) {
        finishLine()
        super.endPage(page)
    }

    override fun processPage(page: PDPage) {
        // Only IOException and RuntimeException are trapped; an Error still aborts the whole
        // document.
        try {
            super.processPage(page)
        } catch (failure: IOException) {
            recordPageFailure()
        } catch (failure: RuntimeException) {
            recordPageFailure()
        }
    }

    /** A page whose content stream did not parse; record it so the loss is surfaced. */
    private fun recordPageFailure() {
        finishLine()
        // Keeps the recorded index from being -1 when the first page fails before its list was
        // added.
        if (pages.isEmpty()) {
            pages.add(mutableListOf())
        }
        failedPageIndexes.add(pages.size - 1)
    }

    override fun writeString(
        text: String,
        textPositions: List<TextPosition>,
    ) {
        lineText.append(text)
        // Text with no positions is kept but adds no run, so it never decides the line's
        // attributes.
        val first = textPositions.firstOrNull() ?: return
        runs.add(Run(text.length, first.fontSizeInPt, first.font?.name ?: ""))
    }

    override fun writeWordSeparator() {
        lineText.append(wordSeparator)
    }

    override fun writeLineSeparator() {
        finishLine()
    }

    override fun writeParagraphSeparator() {
        finishLine()
        // Set after the flush so the flag marks the next line, not the one just closed.
        paragraphBreakPending = true
    }

    private fun finishLine() {
        val line = lineText.toString().trim()
        // Ties go to the earliest run, since maxByOrNull keeps the first maximum.
        val dominantRun = runs.maxByOrNull { it.length }
        lineText.clear()
        runs.clear()
        // A line made only of position-less text has no dominant run and is dropped.
        if (line.isEmpty() || dominantRun == null) return
        // Before the first page list exists the line is silently dropped.
        pages.lastOrNull()?.add(
            PdfLine(
                text = TextNormalizer.normalize(line),
                attributes = LineAttributes(dominantRun.fontSizePt, dominantRun.fontName),
                paragraphBreakBefore = paragraphBreakPending,
            ),
        )
        // Cleared only when a line is emitted, so a paragraph break survives blank lines until the
        // next real line.
        paragraphBreakPending = false
    }
}
