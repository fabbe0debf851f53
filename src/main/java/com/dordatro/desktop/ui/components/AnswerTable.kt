/*
 * Renders an answer's table as a column of three parts: a toolbar, a header row of sort controls
 * and a scrolling body. AnswerTable holds the sort column, sort direction and filter query in
 * saveable state. From these it derives the shown rows by sorting and then filtering, and passes
 * them down. Header clicks return through onSort, which cycles a column through ascending,
 * descending and the answer's order. The body builds a flat list of cells that carry source icons,
 * each identified by its row's original index and its column, and moves an active index through
 * that list from the keyboard.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * An answer's table: a toolbar with the status line and filter, a header of sort controls and a
 * scrolling body whose source icons can be reached from the keyboard. Sorting and filtering are
 * local to the view.
 */
@Composable
internal fun AnswerTable(
    part: MessagePart.Table,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
    ) {
    // Numeric columns align to the end by default; an explicit alignment still wins.
    val table = remember(part) {
        // Builds one alignment per header column. For example, with alignments [NONE] and column 1
        // typed NUMBER, column 0 stays NONE and column 1 has no entry, so it becomes END.
        part.copy(
            alignments = part.header.indices.map { c ->
                part.alignments.getOrNull(c)
                    ?.takeIf { it != TableAlign.NONE }
                    ?: if (part.typed[c]?.kind == ColumnKind.NUMBER) TableAlign.END else TableAlign.NONE
            },
        )
    }
    // -1 = the answer's own order. The answer's default sort seeds the state; reset clears it.
    var sortColumn by rememberSaveable { mutableIntStateOf(part.defaultSort?.column ?: -1) }
    // Kept beside sortColumn so both survive recomposition and saved-state restore; a missing
    // default sort starts ascending.
    var descending by rememberSaveable { mutableStateOf(part.defaultSort?.descending ?: false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Folds the two state values into one TableSort, or null when no column is chosen.
    val sort = if (sortColumn == -1) null else TableSort(sortColumn, descending)
    // Created once and reused for every sort this table runs.
    val collator = remember { tableTextCollator() }
    // Recomputed only when rows, sort or query change. Sorting runs first, so the filter keeps the
    // sorted order, and the column's typed info is passed only when a sort exists.
    val shown = remember(table.rows, sort, query) {
        AnswerTableModel.filtered(
            AnswerTableModel.sorted(table.rows, sort, collator, sort?.let { table.typed[it.column] }),
            query,
        )
    }
    // Blank headers get a 1-based fallback, so an empty third header becomes
    // Strings.tableColumn(3); these names feed the status line, the sort labels and the source
    // buttons.
    val names = table.header.mapIndexed { c, h -> h.plain.trim().ifEmpty { Strings.tableColumn(c + 1) } }
    val reset = {
        sortColumn = -1
        descending = false
        query = ""
    }

    Column {
        // The row count appears only for a non-blank query, but reset is offered for any non-empty
        // query, so a query of spaces shows reset without a count.
        TableToolbar(
            status = tableStatus(table, names, sort, shown.size.takeIf { query.isNotBlank() }),
            searchable = table.rows.size >= table.limits.filterFromRows,
            query = query,
            onQuery = { query = it },
            onReset = if (sort != null || query.isNotEmpty()) reset else null,
        )
        // A single row or an empty table gets no sort controls at all.
        HeaderRow(
            table = table,
            names = names,
            sort = sort,
            sortable = table.rows.size >= 2,
            onMarkerClick = onMarkerClick,
            onSort = { col ->
                when {
                    // Clicking column 2 three times gives ascending, then descending, then
                    // reset(); the third click also clears the query.
                    sortColumn != col -> { sortColumn = col; descending = false }
                    !descending -> descending = true
                    else -> reset()
                }
            },
        )
        TableBody(
            table = table,
            shown = shown,
            names = names,
            onMarkerClick = onMarkerClick,
            link = link,
        )
    }
}

// ---------------------------------------------------------------------------------------------
// Header cells - a sort control: Button role via Modifier.clickable, a state description
// ("In the answer's order" / "Sorted descending"), an explicit label, and a focus ring.
// ---------------------------------------------------------------------------------------------

@Composable
private fun HeaderRow(
    table: MessagePart.Table,
    names: List<String>,
    sort: TableSort?,
    sortable: Boolean,
    onMarkerClick: (CitationMarker) -> Unit,
    onSort: (Int) -> Unit,
) {
    // Keeps header labels out of text selection, so clicks sort instead of selecting.
    DisableSelection {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(DordatroShapes.control)
                    .background(DordatroTheme.colors.content.copy(alpha = 0.05f))
                    .padding(vertical = DordatroSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the sorted column gets a non-null direction, so every other header reads as in
            // the answer's order.
            table.header.forEachIndexed { c, h ->
                HeaderCell(
                    cell = h,
                    name = names[c],
                    align = table.alignments.getOrNull(c),
                    direction = sort?.takeIf { it.column == c }?.descending,
                    sortable = sortable,
                    keepMarkRoom = table.alignments.getOrNull(c) == TableAlign.END && columnHasMarks(table, c),
                    onMarkerClick = onMarkerClick,
                    onSort = { onSort(c) },
                )
            }
        }
    }
}

/**
 * One header label as a sort button. Focus comes from the same interaction source the clickable
 * uses, so the focus ring stands in for the suppressed click indication. An unsortable cell gets
 * neither the clickable nor the semantics, so it cannot take focus or show the ring.
 */
@Composable
private fun RowScope.HeaderCell(
    cell: AnswerTableCell,
    name: String,
    align: TableAlign?,
    direction: Boolean?,
    sortable: Boolean,
    keepMarkRoom: Boolean,
    onMarkerClick: (CitationMarker) -> Unit,
    onSort: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val state =
        when (direction) {
            // These state descriptions are literal English rather than drawn from Strings.
            null -> "In the answer's order"
            true -> "Sorted descending"
            false -> "Sorted ascending"
        }
    val interactive =
        Modifier
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onSort,
            ).semantics {
                contentDescription = Strings.tableSortBy(name)
                stateDescription = state
            }
    // The sort sign leads the text in an end-aligned header.
    val signLeads = align == TableAlign.END
    Row(
        modifier =
            Modifier
                .weight(1f)
                .padding(horizontal = TABLE_CELL_PADDING)
                .clip(DordatroShapes.control)
                .then(if (focused) Modifier.focusRingBorder() else Modifier)
                .then(if (sortable) interactive else Modifier),
        horizontalArrangement = arrangementOf(align),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The sign sits before the text for END alignment and after it otherwise; an unsortable
        // header shows none.
        if (sortable && signLeads) SortSign(direction)
        Text(
            text = cell.plain.trim(),
            modifier = Modifier.weight(1f),
            color = DordatroTheme.colors.content,
            style = tableCellStyle().copy(fontWeight = FontWeight.SemiBold),
        )
        if (sortable && !signLeads) SortSign(direction)
        HeaderSources(cell, name, onMarkerClick)
        // Reserves an icon's width so that, in an end-aligned column where some cells carry source
        // marks, a header without its own sources lines up with those cells.
        if (keepMarkRoom && cell.sources.isEmpty()) MarkRoom()
    }
}

// ---------------------------------------------------------------------------------------------
// Body - the rows scroll under a height ceiling that grows with the font scale. While the body
// holds keyboard focus, the arrow keys move between the cells' source icons and the activate
// keys open the current one: a single source opens directly, several open the cell's menu.
// ---------------------------------------------------------------------------------------------

@Composable
private fun TableBody(
    table: MessagePart.Table,
    shown: List<AnswerTableRow>,
    names: List<String>,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
) {
    // Targets follow the shown order, row by row and then column by column. With shown rows whose
    // original indices are 4 and 1, row 4's icons come first. Using originalIndex keeps a target's
    // identity through sorting and filtering.
    val targets = shown.flatMap { row ->
        table.header.indices.mapNotNull { column ->
            row.cells.getOrNull(column)?.takeIf(::hasIcon)?.let { row.originalIndex to column }
        }
    }
    // An index into targets that is not reset when targets change, so every read clamps it.
    var active by remember { mutableIntStateOf(0) }
    // The cell whose source menu is open, or null; set from BodyRow through onMenu and by open for
    // cells with several sources.
    var menuFor by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val bodyInteraction = remember { MutableInteractionSource() }
    val bodyFocused by bodyInteraction.collectIsFocusedAsState()
    val keyboard = keyboardInUse()
    // The active icon is only marked while the body holds keyboard focus.
    val activeTarget = targets
        .getOrNull(active.coerceIn(0, (targets.size - 1).coerceAtLeast(0)))
        .takeIf { bodyFocused && keyboard }
    // Looks the cell up in the full rows by original index, not by shown position. Exactly one
    // source calls onMarkerClick directly; any other count opens the menu.
    val open = { target: Pair<Int, Int> ->
        val cell = table.rows.first { it.originalIndex == target.first }.cells[target.second]
        if (cell.sources.size == 1) onMarkerClick(cell.sources.single()) else menuFor = target
    }
    // Height ceiling scales with the font: for example, a maxTableHeightDp of 400 at fontScale 1.5
    // gives 600dp.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(max = (table.limits.maxTableHeightDp * LocalDensity.current.fontScale).dp)
                .verticalScroll(rememberScrollState())
                .focusProperties { canFocus = targets.isNotEmpty() }
                .onKeyEvent { event ->
                    val step = arrowStep(event, targets.size, active)
                    // arrowStep returns the next target index for a handled arrow key, or null.
                    if (step != null) {
                        active = step
                        true
                    } else if (event.type == KeyEventType.KeyDown &&
                        event.key in TABLE_ACTIVATE_KEYS &&
                        targets.isNotEmpty()
                    ) {
                        // Clamped because the index may be stale after the filter shrinks targets.
                        open(targets[active.coerceIn(targets.indices)])
                        true
                    } else {
                        // Returning false lets other keys reach handlers outside the table.
                        false
                    }
                }.focusable(interactionSource = bodyInteraction)
                .then(
                    if (targets.isEmpty()) {
                        Modifier
                    } else {
                        // The label is announced only when there is at least one icon to reach.
                        Modifier.semantics { contentDescription = TABLE_SOURCES_LABEL }
                    },
                ),
    ) {
        shown.forEach { row ->
            key(row.originalIndex) {
                BodyRow(
                    table = table,
                    row = row,
                    names = names,
                    onMarkerClick = onMarkerClick,
                    link = link,
                    activeTarget = activeTarget,
                    menuFor = menuFor,
                    onMenu = { target, opened -> menuFor = if (opened) target else null },
                )
                // A hairline follows every row, including the last.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(DordatroTheme.colors.hairline),
                )
            }
        }
    }
}

/**
 * Lays out one body row with the same weights and padding as the header, so the columns line up.
 * It renders each cell's inline text and, when the cell has a source icon, a SourceButton that is
 * marked active or menu-open by comparing its (originalIndex, column) pair with the body's state.
 */
@Composable
private fun BodyRow(
    table: MessagePart.Table,
    row: AnswerTableRow,
    names: List<String>,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
    activeTarget: Pair<Int, Int>?,
    menuFor: Pair<Int, Int>?,
    onMenu: (Pair<Int, Int>, Boolean) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = DordatroSpacing.xs),
    ) {
        table.header.indices.forEach { column ->
            val cell = row.cells.getOrNull(column)
            val align = table.alignments.getOrNull(column)
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(horizontal = TABLE_CELL_PADDING),
                horizontalArrangement = arrangementOf(align),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only typed columns show "Not stated" for a missing or blank cell. In an untyped
                // column, a blank cell still renders its inlines and a missing cell renders
                // nothing.
                if (table.typed.containsKey(column) && (cell == null || cell.plain.isBlank())) {
                    val muted = DordatroTheme.colors.contentSecondary
                    Text("Not stated", color = muted, style = tableCellStyle())
                } else if (cell != null) {
                    InlineText(cell.inlines, tableCellStyle(), onMarkerClick, Modifier.weight(1f), link)
                    if (hasIcon(cell)) {
                        val target = row.originalIndex to column
                        SourceButton(
                            cell,
                            names[column],
                            cell.plain,
                            onMarkerClick,
                            activeTarget == target,
                            menuFor == target,
                            { opened -> onMenu(target, opened) },
                        )
                    } else if (align == TableAlign.END && columnHasMarks(table, column)) {
                        // Keeps end-aligned values in line with neighbours that carry an icon.
                        MarkRoom()
                    }
                }
            }
        }
    }
}

/**
 * Scans every row of the table, not just the shown ones, so reserved space does not jump as the
 * filter changes.
 */
private fun columnHasMarks(table: MessagePart.Table, column: Int): Boolean =
    table.rows.any { row -> row.cells.getOrNull(column)?.let(::hasIcon) == true }

/**
 * The status line: the current sort and, once filtered, how many rows are shown; null when there
 * is neither.
 */
private fun tableStatus(table: MessagePart.Table, names: List<String>, sort: TableSort?, filtered: Int?): String? {
    // Uses the column's typed kind when present and otherwise infers one from the rows.
    val order = sort?.let {
        val kind = table.typed[it.column]?.kind ?: AnswerTableModel.columnKind(table.rows, it.column)
        Strings.tableSortedLine(names[it.column], kind, it.descending)
    }
    val count = filtered?.let { Strings.tableShowingRows(it, table.rows.size) }
    // Both parts are joined with a middle dot; with neither part, the empty join becomes null.
    return listOfNotNull(order, count).joinToString(" \u00b7 ").ifEmpty { null }
}

/**
 * NONE and a missing alignment both fall to Start.
 */
private fun arrangementOf(align: TableAlign?): Arrangement.Horizontal = when (align) {
    TableAlign.END -> Arrangement.End
    TableAlign.CENTER -> Arrangement.Center
    else -> Arrangement.Start
}
