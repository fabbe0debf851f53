package com.dordatro.desktop.core.export

import com.dordatro.desktop.core.agent.finalize.CanonicalAnswer
import com.dordatro.desktop.core.agent.finalize.CanonicalizeResult
import com.dordatro.desktop.core.agent.finalize.ColumnAlignment
import com.dordatro.desktop.core.agent.finalize.LinkPolicy
import com.dordatro.desktop.core.agent.finalize.MdBlock
import com.dordatro.desktop.core.agent.finalize.MdInline
import com.dordatro.desktop.core.agent.finalize.SafeMarkdownCanonicalizer
import com.dordatro.desktop.core.chat.CitationPreview
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.product.ProductMetadata

/**
 * Turns an answer into an [AnswerDocument] for any exporter. It reads only
 * [AnswerDocumentRequest] data and the citation `preview` function.
 *
 * It walks the canonicalised block tree rather than re-parsing the text. When the answer does
 * not canonicalise to exactly its own text, every non-blank line becomes a plain paragraph
 * instead.
 */
class AnswerDocumentAssembler internal constructor(
    private val preview: suspend (MessageCitation, occurrence: Int) -> CitationPreview,
    private val canonicalizer: SafeMarkdownCanonicalizer = SafeMarkdownCanonicalizer(
        LinkPolicy.allowListed(ProductMetadata.CURRENT.allowedLinkPrefixes),
    ),
) {

    suspend fun assemble(request: AnswerDocumentRequest): AnswerDocument {
        // The tree is used only when canonicalising leaves the text unchanged, because its ranges
        // are read back against that text.
        val canonical = (canonicalizer.canonicalize(request.answer) as? CanonicalizeResult.Canonical)
            ?.answer
            ?.takeIf { it.text == request.answer }

        // A fresh pass per call restarts numbering and occurrence counts for every document.
        val pass = Pass(request)

        val blocks = if (canonical == null) {
            plainParagraphs(request.answer)
        } else {
            canonical.blocks.map { pass.block(canonical, it) }
        }

        // sources() must run after the blocks are built, because the walk fills the passages it
        // previews.
        return AnswerDocument(
            title = request.title,
            dateLine = request.dateLine,
            blocks = blocks,
            sources = pass.sources(),
            labels = request.labels,
            paper = request.paper,
        )
    }

    /** A plain split used when the answer is not valid canonical Markdown. Every non-blank
     *  line becomes its own paragraph. */
    private fun plainParagraphs(text: String): List<DocBlock> =
        text.lines()
            .filter { it.isNotBlank() }
            .map { line -> DocBlock.Paragraph(listOf(DocInline(text = line))) }

    private inner class Pass(
        val request: AnswerDocumentRequest,
    ) {

        /**
         * With duplicate labels, the last citation wins.
         */
        private val byLabel: Map<String, MessageCitation> =
            request.citations.associateBy { it.sourceLabel }

        /** Occurrences seen so far per label, to resolve an inline marker to its anchors. */
        private val occurrences = HashMap<String, Int>()

        /** First-cited identity → bibliography number. One entry per distinct citation, in the
         *  order the answer first references it. */
        private val numbers = LinkedHashMap<Any, Int>()

        /** The cited passages behind the numbers above, in the same order. */
        private val passages = ArrayList<Passage>()

        /** The counter of an open ordered list, one slot per indent level (0–3). */
        private val lastNumber = arrayOfNulls<Int>(4)

        fun block(answer: CanonicalAnswer, block: MdBlock): DocBlock {
            // Only list items continue the numbering above them. Any other block closes the
            // list there, so a later sibling that happens to start at 1 restarts rather than
            // inheriting a stale counter.
            if (block !is MdBlock.ListItem) lastNumber.fill(null)
            return when (block) {
                is MdBlock.Paragraph -> DocBlock.Paragraph(inlines(answer, block.inlines))
                is MdBlock.Heading -> DocBlock.Heading(
                    level = block.level.coerceIn(1, MAX_HEADING),
                    inlines = inlines(answer, block.inlines),
                )
                is MdBlock.ListItem -> listItem(answer, block)
                is MdBlock.Table -> table(answer, block)
                is MdBlock.CodeBlock -> DocBlock.Code(answer.textOf(block.content))
            }
        }

        private fun listItem(text: CanonicalAnswer, item: MdBlock.ListItem): DocBlock.ListItem {
            // Depth is capped to the four counter slots. Deeper items share level 3.
            val depth = item.depth.coerceIn(0, MAX_DEPTH)
            // Anything indented under this item belongs to a finished sub-list; when it returns
            // it starts that list afresh.
            for (level in (depth + 1) until lastNumber.size) lastNumber[level] = null

            val inlines = inlines(text, item.inlines)

            if (!item.ordered) {
                // An unordered item closes any ordered list at its level, so a following ordered
                // item restarts.
                lastNumber[depth] = null
                return DocBlock.ListItem(ordered = false, depth = depth, inlines = inlines)
            }

            // A marker with no leading digits, or with too many to fit an Int, counts as 1.
            val marked = text.textOf(item.marker).takeWhile { it.isDigit() }.toIntOrNull() ?: 1
            // Only a marker that carries on the one above it keeps counting; any other number
            // restarts the list at that number.
            val continues = lastNumber[depth]?.let { it + 1 == marked } == true
            lastNumber[depth] = marked
            return DocBlock.ListItem(
                ordered = true,
                depth = depth,
                inlines = inlines,
                number = marked,
                startsList = !continues,
            )
        }

        private fun table(text: CanonicalAnswer, table: MdBlock.Table): DocBlock.Table {
            val header = table.header.map { inlines(text, it.inlines) }
            val rows = table.rows.map { row -> row.map { inlines(text, it.inlines) } }
            // The header sets the column count. Extra row cells get no alignment, and a missing
            // alignment counts as NONE.
            val columns = header.indices
            val alignments = columns.map { column ->
                when (table.alignments.getOrNull(column) ?: ColumnAlignment.NONE) {
                    ColumnAlignment.LEFT -> DocAlign.START
                    ColumnAlignment.RIGHT -> DocAlign.END
                    ColumnAlignment.CENTER -> DocAlign.CENTER
                    ColumnAlignment.NONE ->
                        // A column that is plainly numeric is right-aligned.
                        if (numeric(rows, column)) DocAlign.END else DocAlign.START
                }
            }
            return DocBlock.Table(header, rows, alignments)
        }

        private fun numeric(rows: List<List<List<DocInline>>>, column: Int): Boolean {
            // Citation markers and empty cells are ignored. A column with no non-empty cells is
            // not numeric.
            val cells = rows.mapNotNull { row ->
                row.getOrNull(column)?.filterNot { it.raised }?.joinToString("") { it.text }
            }.map { it.trim() }.filter { it.isNotEmpty() }
            // "$1,200", "(12.5%)", "3 kg" and "−4" match. "12 abcd" does not.
            return cells.isNotEmpty() && cells.all { it.matches(NUMBER) }
        }

        fun inlines(
            answer: CanonicalAnswer,
            nodes: List<MdInline>,
            link: String? = null,
        ): List<DocInline> {
            val runs = ArrayList<DocInline>()
            var bold = false
            var italic = false
            for (node in nodes) {
                when (node) {
                    is MdInline.Text ->
                        runs += DocInline(
                            text = answer.textOf(node.range),
                            bold = bold,
                            italic = italic,
                            link = link,
                        )
                    is MdInline.Code ->
                        runs += DocInline(
                            text = answer.textOf(node.content),
                            bold = bold,
                            italic = italic,
                            code = true,
                        )
                    is MdInline.EmphasisDelimiter -> {
                        // Only the strong flag decides whether the delimiter toggles bold or
                        // italic. Each delimiter opens or closes its style for the runs after it.
                        if (node.strong) bold = node.opening else italic = node.opening
                    }
                    is MdInline.Escape -> {}
                    // A link keeps its label's runs, each carrying the destination.
                    is MdInline.Link -> runs += inlines(answer, node.labelInlines, node.destination)
                    // A citation is a superscript: the number, its comma, styling stripped — a
                    // trailing space is part of the marker, not of the sentence.
                    is MdInline.Citation -> citation(node, runs)
                }
            }
            return runs
        }

        /**
         * Resolves a citation marker to its bibliography number and appends it as raised runs.
         * The blank before the marker is dropped either way; an unknown label, or a request
         * without sources, adds nothing.
         */
        private fun citation(node: MdInline.Citation, runs: MutableList<DocInline>) {
            val cited = byLabel[node.label]
            // The occurrence is the count before this marker, so the first marker of a label is 0.
            // Only known labels advance it, and they advance even when sources are excluded.
            val occurrence = occurrences[node.label] ?: 0
            if (cited != null) occurrences[node.label] = occurrence + 1

            // The space that set the number off belongs to the number, not to the sentence.
            dropTrailingBlank(runs)
            // The blank is already dropped, so unknown or excluded markers still leave no stray
            // space.
            if (cited == null || !request.includeSources) return

            val key = keyOf(cited, occurrence)
            // The number is the count of distinct keys so far, so it starts at 1, and markers that
            // resolve to the same key share one entry. Markers A, B, A number as 1, 2, 1.
            val number = numbers.getOrPut(key) {
                passages += Passage(cited, occurrence)
                passages.size
            }

            // Adjacent markers are separated by a raised comma.
            if (runs.lastOrNull()?.raised == true) {
                runs += DocInline(text = ",", sourceNumber = number)
            }
            runs += DocInline(
                text = number.toString(),
                sourceNumber = number,
            )
        }

        /**
         * The identity a marker is numbered by: the set of its anchors for this occurrence (all
         * of the citation's anchors when none match it), or the message and ordinal when the
         * citation has no anchors at all.
         */
        private fun keyOf(cited: MessageCitation, occurrence: Int): Any {
            // Anchors tagged with this occurrence win; if none carry it, every anchor of the
            // citation scopes the key.
            val scoped = cited.anchors.filter { it.occurrence == occurrence }.ifEmpty { cited.anchors }
            if (scoped.isEmpty()) return cited.messageId to cited.ordinal
            // A set of anchor spans ignores order, so two labels that cite the same spans share
            // one bibliography number.
            return scoped.map { Triple(it.unitId, it.charStart, it.charEnd) }.toSet()
        }

        /** Trims trailing spaces and tabs from the last plain run, removing it if nothing is left. */
        private fun dropTrailingBlank(runs: MutableList<DocInline>) {
            val last = runs.lastOrNull() ?: return
            // Citation and code runs are never trimmed. Only a plain text run loses the blank.
            if (last.raised || last.code) return
            val trimmed = last.text.trimEnd(' ', '\t')
            if (trimmed.length == last.text.length) return
            if (trimmed.isEmpty()) runs.removeAt(runs.lastIndex) else runs[runs.lastIndex] = last.copy(text = trimmed)
        }

        /** Preview each distinct citation once, in order; a citation that resolves to no
         *  passage still gets a numbered entry rather than a dangling `[n]`. */
        suspend fun sources(): List<DocSource> = passages.mapIndexed { index, passage ->
            val shown = preview(passage.citation, passage.occurrence)
            // An excerpt that collapses to nothing counts as missing, so an unavailable label is
            // shown instead.
            val excerpt = shown.excerpt?.let(::quote)?.takeIf { it.isNotEmpty() }
            DocSource(
                number = index + 1,
                documentName = shown.documentDisplayName,
                place = request.placeOf(shown.range),
                excerpt = excerpt,
                // A support change is not the same news as a source that is gone.
                note = if (excerpt != null) null
                else if (shown.supportChanged) request.labels.supportChanged
                else request.labels.sourceUnavailable,
            )
        }
    }

    private data class Passage(val citation: MessageCitation, val occurrence: Int)

    companion object {

        /** The longest excerpt a footnote carries. */
        const val MAX_EXCERPT = 300

        /**
         * The excerpt a footnote carries: whitespace collapsed, and cut at a word boundary
         * rather than mid-word.
         */
        fun quote(passage: String): String {
            val flat = passage.replace(BLANKS, " ").trim()
            if (flat.length <= MAX_EXCERPT) return flat
            // If the cut would land after a high surrogate, it stops one character early so a
            // surrogate pair is never split.
            val end = if (flat[MAX_EXCERPT - 1].isHighSurrogate()) MAX_EXCERPT - 1 else MAX_EXCERPT
            val cut = flat.substring(0, end)
            val space = cut.lastIndexOf(' ')
            // A break at a word boundary is used only past the halfway mark (150); otherwise the
            // cut is hard. The result can reach 301 characters with the ellipsis. For example, a
            // 400-character text whose last space before 300 sits at 280 becomes 280 characters
            // plus "…".
            return (if (space > MAX_EXCERPT / 2) cut.substring(0, space) else cut).trimEnd() + "…"
        }

        /** The deepest heading level a document keeps; deeper headings are capped to it. */
        private const val MAX_HEADING = 3

        /** The deepest list indent level a document keeps. */
        private const val MAX_DEPTH = 3

        private val BLANKS = Regex("\\s+")

        /**
         * A cell is right-aligned when it reads as a figure: digits with the separators,
         * currency, units and signs figures are written with ($, €, £, %, - , + , unicode −).
         * A trailing suffix of up to three letters is a unit or currency code; prose with more
         * letters is a text cell.
         */
        private val NUMBER =
            "^[(\\-+\u2212]?[${'$'}€£¥₹]?\\s?\\d[\\d.,'\u00A0 ]*\\s?(%|[${'$'}€£¥₹]|[A-Za-z]{1,3})?\\)?$"
                .toRegex()

        /** The grammar [hasTable] reads with, under the product's link allow-list. */
        private val grammar by lazy {
            // hasTable always uses this default policy, never a canonicalizer passed to the
            // constructor.
            SafeMarkdownCanonicalizer(LinkPolicy.allowListed(ProductMetadata.CURRENT.allowedLinkPrefixes))
        }

        /** Whether [answer] canonicalises to a block tree that contains a table. */
        fun hasTable(answer: String): Boolean {
            val canonical = (grammar.canonicalize(answer) as? CanonicalizeResult.Canonical)?.answer
            // An answer that does not canonicalise reports no table.
            return canonical?.blocks?.any { it is MdBlock.Table } ?: false
        }
    }
}
