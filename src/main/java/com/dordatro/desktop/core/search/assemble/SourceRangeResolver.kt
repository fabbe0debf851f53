/*
 * Merges the start and end anchors of one document version's chunks into a single source range.
 * Every start and end anchor must share one kind, which picks the result: PDF pages, markdown
 * lines or paragraphs, each from the smallest start to the largest end. Mixed kinds raise a search
 * exception.
 */
package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.search.SearchError
import com.dordatro.desktop.core.search.SearchException

/** Resolves a context item's precise source range from its chunks' anchors. */
public object SourceRangeResolver {

    /**
     * @throws IllegalArgumentException the caller precondition fails (empty chunk list, or chunks spanning
     * different versions).
     * @throws SearchException the chunks mix anchor types within one document version.
     */
    public fun resolve(chunks: List<DocumentChunk>, documentMediaType: String? = null): SourceRange {
        require(chunks.isNotEmpty()) { "cannot resolve a range for zero chunks" }
        // The empty check must run first, since this comparison reads the first chunk.
        require(chunks.all { it.documentVersionId == chunks.first().documentVersionId }) {
            "a source range never spans document versions"
        }
        // Both anchors of every chunk are checked, so a chunk with a PDF start and a markdown end
        // still falls to the mixed-type error.
        val anchors = chunks.flatMap { listOf(it.startAnchor, it.endAnchor) }
        return when {
            anchors.all { it is SourceAnchor.PdfAnchor } -> {
                // Minimum start and maximum end are taken separately, so chunks on pages 3–4 and
                // 1–2 yield pages 1 to 4, and any pages between are included.
                val first = chunks.minOf { (it.startAnchor as SourceAnchor.PdfAnchor).pageNumber }
                val last = chunks.maxOf { (it.endAnchor as SourceAnchor.PdfAnchor).pageNumber }
                SourceRange.PdfPages(first, last, PageKind.forMediaType(documentMediaType))
            }
            anchors.all { it is SourceAnchor.MarkdownAnchor } -> SourceRange.MarkdownLines(
                firstLine = chunks.minOf { (it.startAnchor as SourceAnchor.MarkdownAnchor).lineStart },
                lastLine = chunks.maxOf { (it.endAnchor as SourceAnchor.MarkdownAnchor).lineEnd },
            )
            anchors.all { it is SourceAnchor.ParagraphAnchor } -> SourceRange.Paragraphs(
                firstParagraph = chunks.minOf { (it.startAnchor as SourceAnchor.ParagraphAnchor).paragraphStart },
                lastParagraph = chunks.maxOf { (it.endAnchor as SourceAnchor.ParagraphAnchor).paragraphEnd },
            )
            else -> throw SearchException(
                SearchError.SearchMaterializationFailure,
                IllegalStateException("mixed anchor types within one document version"),
            )
        }
    }
}
