package com.dordatro.desktop.core.search.assemble

/**
 * Structural location of the evidence shown for a source: a page, line or
 * paragraph span.
 */
sealed interface SourceRange {
    /** A page is 1-based; [lastPage] equals [firstPage] for a single-page span. */
    data class PdfPages(
        val firstPage: Int,
        val lastPage: Int,
        val kind: PageKind = PageKind.PAGE,
    ) : SourceRange {
        init {
            // Rejects a first page below 1 or after the last with IllegalArgumentException, so
            // every PdfPages holds a non-empty span.
            require(firstPage in 1..lastPage) { "invalid page span $firstPage..$lastPage" }
        }
    }

    /** A 1-based span of Markdown lines. */
    data class MarkdownLines(
        val firstLine: Int,
        val lastLine: Int,
    ) : SourceRange {
        init {
            // Same rule as pages: the first line is at least 1 and never after the last.
            require(firstLine in 1..lastLine) { "invalid line span $firstLine..$lastLine" }
        }
    }

    /** A 1-based span of document paragraphs. */
    data class Paragraphs(
        val firstParagraph: Int,
        val lastParagraph: Int,
    ) : SourceRange {
        init {
            require(firstParagraph in 1..lastParagraph) { "invalid paragraph span $firstParagraph..$lastParagraph" }
        }
    }
}
