package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.finalize.CanonicalAnswer
import com.dordatro.desktop.core.agent.finalize.CanonicalizeResult
import com.dordatro.desktop.core.agent.finalize.ColumnAlignment
import com.dordatro.desktop.core.agent.finalize.LinkPolicy
import com.dordatro.desktop.core.agent.finalize.MdBlock
import com.dordatro.desktop.core.agent.finalize.MdInline
import com.dordatro.desktop.core.agent.finalize.SafeMarkdownCanonicalizer
import com.dordatro.desktop.core.agent.finalize.TableCell
import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.BlockKind
import com.dordatro.desktop.core.domain.chat.ChartType
import com.dordatro.desktop.core.domain.chat.ColumnType
import com.dordatro.desktop.core.domain.chat.ComparisonAxis
import com.dordatro.desktop.core.domain.chat.DecimalMark
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.chat.PresentationBlock
import com.dordatro.desktop.core.domain.chat.PresentationColumn
import com.dordatro.desktop.core.domain.chat.PresentationValues
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.ui.components.AnswerTableCell
import com.dordatro.desktop.ui.components.AnswerTableLimits
import com.dordatro.desktop.ui.components.AnswerTableRow
import com.dordatro.desktop.ui.components.CellKey
import com.dordatro.desktop.ui.components.CitationMarker
import com.dordatro.desktop.ui.components.ColumnKind
import com.dordatro.desktop.ui.components.InlinePart
import com.dordatro.desktop.ui.components.MessagePart
import com.dordatro.desktop.ui.components.TableAlign
import com.dordatro.desktop.ui.components.TableSort
import com.dordatro.desktop.ui.components.TypedColumn

internal object AnswerRendering {
    private val canonicalizer = SafeMarkdownCanonicalizer(
        LinkPolicy.allowListed(ProductMetadata.CURRENT.allowedLinkPrefixes),
    )

    private const val BULLET = "\u2022"

    // Parts that aren't words when judging a bold line: blanks and a lone
    // colon, so "**Data Quality**:" still reads as a heading.
    private val NOT_WORDS = setOf("", ":")

    private const val BOLD_LINE_LEVEL = 4

    // A complete source marker with the blanks before it.
    private val MARKER_WITH_LEAD = Regex("[ \\t]*\\[S[1-9][0-9]{0,3}]")

    // A marker still being written at the very end of the text.
    private val HALF_MARKER_AT_END = Regex("[ \\t]*\\[(S[0-9]{0,4})?\$")

    fun parts(
        content: String,
        citations: List<MessageCitation>,
        showMarkers: Boolean = true,
        // Null keeps plain rows; non-null makes real tables.
        tables: AnswerTableLimits? = null,
        // Labels for the tables; null leaves tables unlabelled.
        presentation: AnswerPresentation? = null,
    ): List<MessagePart>? {
        val answer = (canonicalizer.canonicalize(content) as? CanonicalizeResult.Canonical)?.answer ?: return null
        // Parts are built only when the canonical text equals the input exactly; any rewrite by
        // the canonicalizer gives null, as does a non-canonical result.
        if (answer.text != content) return null
        // Where two citations share a source label, the later ordinal wins, since associate keeps
        // the last pair. Occurrence counts start empty on every call.
        val render = Render(
            answer = answer,
            ordinals = citations.associate { it.sourceLabel to it.ordinal },
            occurrences = HashMap(),
            showMarkers = showMarkers,
            presentation = presentation,
        )
        // Blocks must be handled in document order: tableIndex and the occurrence counts are both
        // stateful.
        return answer.blocks.flatMap { render.partsOf(it, tables) }
    }

    /**
     * Drops source-marker tokens and the blanks before them from the text,
     * as well as a half-written marker at its end. It never matches markers
     * against the answer's source labels.
     */
    fun withoutMarkers(text: String): String =
        HALF_MARKER_AT_END.replace(MARKER_WITH_LEAD.replace(text, ""), "")

    // With markers hidden, the blanks that led up to a marker are dropped
    // from the text part before it.
    private fun dropLeadingSpaceOfMarker(into: MutableList<InlinePart>) {
        // Only the last part is trimmed; blanks spread over earlier parts stay.
        val last = into.lastOrNull() ?: return
        // Code and marker parts keep their text.
        if (last.marker != null || last.code) return
        val trimmed = last.text.trimEnd(' ', '\t')
        if (trimmed.length == last.text.length) return
        if (trimmed.isEmpty()) {
            into.removeAt(into.lastIndex)
        } else {
            into[into.lastIndex] = last.copy(text = trimmed)
        }
    }

    private class Render(
        val answer: CanonicalAnswer,
        val ordinals: Map<String, Int>,
        val occurrences: MutableMap<String, Int>,
        // Off: citations draw nothing in the text.
        val showMarkers: Boolean,
        val presentation: AnswerPresentation?,
    ) {
        // Tables seen in document order; labels are looked up by this index.
        private var tableIndex = 0

        fun partsOf(
            block: MdBlock,
            tables: AnswerTableLimits?,
        ): List<MessagePart> =
            when (block) {
                is MdBlock.Paragraph -> {
                    paragraph(inlines(block.inlines))
                }

                is MdBlock.Heading -> {
                    listOf(heading(block.level, inlines(block.inlines)))
                }

                is MdBlock.ListItem ->
                    listOf(
                        MessagePart.ListItem(
                            depth = block.depth,
                            bullet = if (block.ordered) answer.textOf(block.marker) else BULLET,
                            inlines = inlines(block.inlines),
                        ),
                    )

                is MdBlock.Table -> {
                    // The index advances for plain-row tables too, so the n-th table always takes
                    // the n-th label block. With no presentation the argument is never evaluated
                    // and nothing is counted.
                    val labels = presentation?.blockFor(tableIndex.also { tableIndex += 1 })
                    if (tables != null) {
                        listOf(labelled(table(block, tables), labels))
                    } else {
                        plainRows(block)
                    }
                }

                is MdBlock.CodeBlock -> {
                    listOf(MessagePart.Code(answer.textOf(block.content)))
                }
            }

        // A line that is bold from start to end becomes a small heading;
        // a paragraph with only interior bold stays prose.
        private fun paragraph(inlines: List<InlinePart>): List<MessagePart> {
            val lines = lines(inlines)
            // No bold lines: the inlines go through untouched.
            if (lines.all { !bold(it) }) return listOf(MessagePart.Paragraph(inlines))
            val out = ArrayList<MessagePart>()
            val prose = ArrayList<InlinePart>()
            for (line in lines) {
                if (bold(line)) {
                    endText(prose, out)
                    out.add(heading(BOLD_LINE_LEVEL, line))
                } else {
                    // The newline between prose lines is put back only after earlier prose, so a
                    // bold line never leaves a leading newline. For example, "a\n**B**\nc" gives
                    // Paragraph("a"), Heading("B"), Paragraph("c").
                    if (prose.isNotEmpty()) prose.add(InlinePart("\n"))
                    prose.addAll(line)
                }
            }
            endText(prose, out)
            return out
        }

        private fun heading(
            level: Int,
            inlines: List<InlinePart>,
        ): MessagePart.Heading = MessagePart.Heading(level, inlines.map { if (it.bold) it.copy(bold = false) else it })

        private fun lines(inlines: List<InlinePart>): List<List<InlinePart>> {
            val out = mutableListOf<MutableList<InlinePart>>(mutableListOf())
            for (part in inlines) {
                // A styled run is atomic: bold is judged whole later, so a
                // newline inside it must not split it, and marker/code
                // parts must survive intact.
                val atomic = part.bold || part.code || part.marker != null
                if (atomic || !part.text.contains('\n')) { out.last().add(part); continue }
                // For example, "a\n" splits into ["a", ""], which opens an empty line after "a".
                // An empty line has no words, so it counts as prose.
                val pieces = part.text.split('\n')
                pieces.forEachIndexed { index, piece ->
                    if (index > 0) out.add(mutableListOf())
                    if (piece.isNotEmpty()) out.last().add(part.copy(text = piece))
                }
            }
            return out
        }

        // Whole-line bold: every word on the line is bold and not code.
        // Markers, blanks and a lone colon don't count as words; a line
        // without any words is not bold.
        private fun bold(line: List<InlinePart>): Boolean {
            // Code parts still count as words, so a line with bold code is never a heading.
            val words = line.filter { it.marker == null && it.text.trim() !in NOT_WORDS }
            return words.isNotEmpty() && words.all { it.bold && !it.code }
        }

        // Without the table renderer the block gets plain rows.
        private fun plainRows(block: MdBlock.Table): List<MessagePart> {
            // The header row comes first and is the only one flagged as a header.
            val rows = listOf(block.header to true) + block.rows.map { it to false }
            return rows.map { (cells, header) ->
                MessagePart.TableRow(cells = cells.map { inlines(it.inlines) }, header = header)
            }
        }

        private fun table(
            block: MdBlock.Table,
            limits: AnswerTableLimits,
        ): MessagePart.Table {
            val header = block.header.map { cell(it) }
            val rows = block.rows.mapIndexed { index, row -> AnswerTableRow(index, row.map { cell(it) }) }
            val alignments = block.alignments.map { align(it) }
            return MessagePart.Table(header, rows, alignments, limits)
        }

        // Typed columns and the shaped part the labels ask for. A table
        // without labels is returned as it came.
        private fun labelled(
            base: MessagePart.Table,
            labels: PresentationBlock?,
        ): MessagePart {
            if (labels == null) return base
            val table =
                base.copy(
                    typed = labels.columns.mapNotNull { typedColumn(base, it)?.let { col -> it.index to col } }.toMap(),
                    defaultSort = labels.defaultSort?.let { TableSort(it.column, it.descending) },
                )
            return when (labels.kind) {
                BlockKind.TABLE -> {
                    table
                }

                BlockKind.COMPARISON ->
                    MessagePart.Comparison(table, labels.entitiesAre == ComparisonAxis.ROWS)

                BlockKind.METRIC_GROUPS ->
                    MessagePart
                        .MetricGroups(table, labels.groups.associate { it.row to it.parent })

                BlockKind.CHART -> {
                    labels.chart?.let { spec ->
                        val numeric =
                            labels.columns
                                .filter { it.type == ColumnType.NUMBER || it.type == ColumnType.PERCENT }
                                .map { it.index }
                        // Numeric labelled columns that are neither x nor a series are reported as
                        // skipped, by header text. Blank or missing headers are left out of that
                        // list.
                        val series = numeric.filter { it != spec.x && it !in spec.series }
                        MessagePart.Chart(table, bars = spec.type == ChartType.BAR, x = spec.x, series = spec.series, leftOut = series.mapNotNull { col -> table.header.getOrNull(col)?.plain?.trim()?.takeIf { it.isNotEmpty() } })
                    } ?: table
                }
            }
        }

        // Sort keys for one labelled column, or null for text columns and
        // when the cells don't parse as the labelled type.
        private fun typedColumn(
            table: MessagePart.Table,
            column: PresentationColumn,
        ): TypedColumn? {
            // A row shorter than the header reads as an empty cell for this column.
            val cells = table.rows.map { it.cells.getOrNull(column.index)?.plain.orEmpty() }
            return when (column.type) {
                ColumnType.NUMBER, ColumnType.PERCENT ->
                    PresentationValues
                        .numbers(cells, column.decimal ?: DecimalMark.DOT)
                        ?.let { TypedColumn(ColumnKind.NUMBER, it.map { v -> v?.let(CellKey::Number) ?: CellKey.Missing }) }

                ColumnType.PERIOD ->
                    PresentationValues
                        .periods(cells)
                        ?.let { TypedColumn(ColumnKind.PERIOD, it.map { p -> p?.let(CellKey::Period) ?: CellKey.Missing }) }

                ColumnType.TEXT -> {
                    null
                }
            }
        }

        private fun cell(cell: TableCell): AnswerTableCell {
            val sources = mutableListOf<CitationMarker>()
            val inlines = inlines(cell.inlines, sources = sources)
            // The plain text leaves markers out, so "12 [S1]" still parses and sorts as 12.
            val text = inlines.filter { it.marker == null }.joinToString(separator = "") { it.text }
            return AnswerTableCell(inlines, text, sources)
        }

        fun inlines(
            nodes: List<MdInline>,
            link: String? = null,
            sources: MutableList<CitationMarker>? = null,
        ): List<InlinePart> {
            val out = mutableListOf<InlinePart>()
            var bold = false
            var italic = false
            for (node in nodes) {
                when (node) {
                    is MdInline.Text ->
                        out.add(InlinePart(answer.textOf(node.range), bold, italic, link = link))

                    is MdInline.EmphasisDelimiter -> {
                        // A closing delimiter clears the flag, whatever nesting came before.
                        if (node.strong) bold = node.opening else italic = node.opening
                    }

                    is MdInline.Code ->
                        out.add(InlinePart(answer.textOf(node.content), bold, italic, true))

                    is MdInline.Link -> {
                        // Label runs carry the destination as their link.
                        out.addAll(inlines(node.labelInlines, node.destination, sources))
                    }

                    is MdInline.Citation -> {
                        citation(node, bold, italic, out, sources)
                    }

                    is MdInline.Escape -> {}
                }
            }
            return out
        }

        private fun citation(
            node: MdInline.Citation,
            bold: Boolean,
            italic: Boolean,
            out: MutableList<InlinePart>,
            sources: MutableList<CitationMarker>?,
        ) {
            // Occurrences are counted per label across the whole answer and even while markers are
            // hidden. A second "[S2]" therefore gets occurrence 1 whether or not the first was
            // drawn.
            val ordinal = ordinals[node.label]
            val marker =
                ordinal?.let {
                    val occurrence = occurrences[node.label] ?: 0
                    occurrences[node.label] = occurrence + 1
                    CitationMarker(node.label, it, occurrence)
                }
            // Sources are gathered only for table cells; elsewhere the list is null.
            if (marker != null) sources?.add(marker)
            when {
                // Hidden markers draw nothing, and the blanks before them go too, so "x [S1]."
                // reads "x.".
                !showMarkers -> { dropLeadingSpaceOfMarker(out) }
                // A label missing from the citations keeps its source text as ordinary prose, with
                // the current bold and italic.
                marker == null -> {
                    out.add(InlinePart(answer.textOf(node.range), bold, italic))
                }

                else -> {
                    // Marker parts carry no bold or italic; bold() skips them by their marker
                    // anyway.
                    out.add(InlinePart(answer.textOf(node.range), marker = marker))
                }
            }
        }

        private fun align(alignment: ColumnAlignment): TableAlign =
            when (alignment) {
                ColumnAlignment.NONE -> TableAlign.NONE
                ColumnAlignment.LEFT -> TableAlign.START
                ColumnAlignment.CENTER -> TableAlign.CENTER
                ColumnAlignment.RIGHT -> TableAlign.END
            }

        // Flushes prose into parts, skipping an all-whitespace run; a run
        // carrying a citation marker always flushes.
        private fun endText(
            text: MutableList<InlinePart>,
            out: MutableList<MessagePart>,
        ) {
            if (text.any { it.marker != null || it.text.isNotBlank() }) out.add(MessagePart.Paragraph(text.toList()))
            text.clear()
        }
    }
}
