package com.dordatro.desktop.core.ingestion.extract.html

import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.ingestion.TextNormalizer
import com.dordatro.desktop.core.ingestion.extract.office.HeadingStack
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * HTML → [SourceBlock] builder. Jsoup parses the markup; headings, paragraphs, list items,
 * preformatted blocks and table rows each become one block, and runs of inline content between
 * them become one block each.
 *
 * Blocks carry paragraph ordinals counted from [firstOrdinal]. Headings are emitted as blocks and
 * also pushed onto the heading stack, so later blocks carry them in their heading path after
 * [basePath].
 */
internal class HtmlBlockBuilder(
    private val basePath: List<String> = emptyList(),
    private val firstOrdinal: Int = 1,
) {
    /**
     * @property blocks the page's textual blocks, in reading order.
     * @property title the `<title>` text, null when the page has no usable title.
     */
    class Result(val blocks: List<SourceBlock>, val title: String?)

    /** Parses [html] (resolving relative URLs against [baseUri]) and returns its blocks and title. */
    fun build(html: String, baseUri: String = ""): Result = build(Jsoup.parse(html, baseUri))

    /** Walks [document]. Mutates the document in place (dropped elements are removed). */
    fun build(document: Document): Result {
        // Scripts, page chrome and form controls carry no content; remove them before the walk.
        document.select(DROPPED_SELECTOR).remove()

        val headings = HeadingStack()
        val blocks = mutableListOf<SourceBlock>()
        val run = StringBuilder()
        walk(run, headings, blocks, document.body())
        /**
         * Inline text after the last block-level element is still pending in the run at this
         * point.
         */
        flushRun(run, blocks, headings)

        /**
         * document.title() is empty when there is no title element, which gives a null title.
         */
        val title = collapseWhitespace(document.title()).trim().takeIf { it.isNotEmpty() }
        return Result(blocks = blocks, title = title)
    }

    private fun collapseWhitespace(raw: String): String = WHITESPACE.replace(raw, " ")

    private fun path(headings: HeadingStack): List<String> = basePath + headings.path()

    private fun emit(
        blocks: MutableList<SourceBlock>,
        headings: HeadingStack,
        raw: String,
        preformatted: Boolean = false,
    ) {
        // Preformatted text keeps its authored lines; everywhere else whitespace collapses to
        // single spaces and only `<br>` markers become line breaks.
        val shaped =
            if (preformatted) {
                raw.trimEnd()
            } else {
                // Whitespace is collapsed first and the markers are turned into newlines
                // afterwards; done the other way round, the newlines would collapse back into
                // spaces.
                collapseWhitespace(raw).replace(LINE_BREAK, "\n")
            }
        val text = TextNormalizer.normalize(shaped).trim()
        if (text.isEmpty()) return
        // Ordinals come from the list size, and emit only appends non-empty text, so they run
        // without gaps: with firstOrdinal 1 and three blocks already built, the next block gets
        // ordinal 4.
        val ordinal = firstOrdinal + blocks.size
        blocks +=
            SourceBlock(
                text = text,
                anchor = SourceAnchor.ParagraphAnchor(ordinal, ordinal),
                headingPath = path(headings),
            )
    }

    // -- Block detection ----------------------------------------------------------------------

    private fun flushRun(
        run: StringBuilder,
        blocks: MutableList<SourceBlock>,
        headings: HeadingStack,
    ) {
        if (run.isNotEmpty()) {
            emit(blocks, headings, run.toString())
            run.setLength(0)
        }
    }

    /**
     * Recursive block detection. Inline elements recurse into their children, whose text joins
     * the pending [run]; other containers flush the run before and after recursing; headings,
     * preformatted blocks, table rows and leaf blocks become one block each.
     */
    private fun walk(
        run: StringBuilder,
        headings: HeadingStack,
        blocks: MutableList<SourceBlock>,
        node: Node,
    ) {
        // Blank text nodes never start a run, and nodes that are neither elements nor text, such
        // as comments, are skipped.
        when (node) {
            is TextNode -> if (!node.isBlank || run.isNotEmpty()) run.append(node.wholeText)
            is Element -> {
                val tag = node.normalName()
                when {
                    tag in HEADING_TAGS -> {
                        flushRun(run, blocks, headings)
                        val text = collapseWhitespace(node.text()).trim()
                        if (text.isNotEmpty()) {
                            // The level is the tag's digit ("h3" gives 3). The push comes before
                            // emit, so the heading's own block takes its path after the push.
                            headings.push(tag.last().digitToInt(), text)
                            emit(blocks, headings, text)
                        }
                    }
                    tag == "pre" -> {
                        flushRun(run, blocks, headings)
                        // wholeText keeps the authored line breaks and indentation that text()
                        // would collapse.
                        emit(blocks, headings, node.wholeText(), preformatted = true)
                    }
                    tag == "tr" -> {
                        flushRun(run, blocks, headings)
                        // Only direct td/th children count; a row with "Name" and "Age" cells
                        // becomes "Name | Age".
                        val cells = node.children().filter { it.normalName() in CELL_TAGS }
                        emit(blocks, headings, cells.joinToString(CELL_SEPARATOR) { it.text() })
                    }
                    tag in LEAF_BLOCK_TAGS -> {
                        flushRun(run, blocks, headings)
                        // The whole subtree becomes one block; nested elements, including nested
                        // lists, are not walked separately.
                        emit(blocks, headings, node.text())
                    }
                    tag == "br" -> run.append(LINE_BREAK)
                    tag in INLINE_TAGS -> node.childNodes().forEach { walk(run, headings, blocks, it) }
                    else -> {
                        // Flushing on both sides keeps inline text before and after this container
                        // out of the container's own blocks.
                        flushRun(run, blocks, headings)
                        node.childNodes().forEach { walk(run, headings, blocks, it) }
                        flushRun(run, blocks, headings)
                    }
                }
            }
            else -> Unit
        }
    }

    companion object {
        /** Written between the cells of a table row. */
        const val CELL_SEPARATOR = " | "

        /** Elements removed before the walk: scripts, page chrome and form controls. */
        private const val DROPPED_SELECTOR =
            "script, style, noscript, template, nav, header, footer, aside, " +
                "iframe, svg, canvas, form, button, input, select, textarea"

        /**
         * Here \s matches ASCII whitespace only, so the no-break space is listed explicitly.
         * U+2028 is not matched, which lets the line-break marker survive collapsing.
         */
        private val WHITESPACE = Regex("[\\s\u00A0]+")

        /** Marks a `<br>` inside a run; survives whitespace collapsing and becomes a newline. */
        private const val LINE_BREAK = "\u2028"

        private val HEADING_TAGS = setOf("h1", "h2", "h3", "h4", "h5", "h6")
        private val CELL_TAGS = setOf("td", "th")

        /** Elements whose whole text becomes one block. */
        private val LEAF_BLOCK_TAGS =
            setOf("p", "li", "blockquote", "dt", "dd", "figcaption", "caption", "summary")

        /** Inline elements whose text joins the surrounding run. */
        private val INLINE_TAGS =
            setOf(
                "a", "abbr", "b", "bdi", "bdo", "cite", "code", "data", "dfn", "em", "i",
                "kbd", "mark", "q", "s", "samp", "small", "span", "strong", "sub", "sup",
                "time", "u", "var", "wbr",
                "font", "ins", "del", "label",
            )
    }
}
