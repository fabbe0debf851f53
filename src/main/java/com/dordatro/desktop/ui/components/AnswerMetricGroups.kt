package com.dordatro.desktop.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

// Indented, toggleable group rows built from the part's parent-id hierarchy. The
// expand/collapse open set is local state; headers and cells render through the shared
// table cell style.

/** One step of indentation per nesting level; the chevron keeps the step between levels. */
private val GROUP_INDENT = 18.dp

/**
 * The collapsible variant of an average-metrics table. Rows whose `part.parentOf` entry is
 * null sit at the top level; rows pointing at a parent nest under it, and a nested row can
 * itself have children. Content cells are inline markdown as for a plain table.
 *
 * Groups start collapsed; the open set is saveable local state. The motion respects
 * reduce-motion like every other animation here.
 */
@Composable
fun AnswerMetricGroups(
    part: MessagePart.MetricGroups,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
) {
    // Grouped by parent entry, so top-level rows land under the null key; each list keeps table
    // row order. Keyed on part, so the tree is rebuilt only when the part changes.
    val tree = remember(part) {
        part.table.rows.indices.groupBy { part.parentOf[it] }
    }
    // Open groups, by row index in the table. Saveable so a repaint keeps the tree the
    // user opened; collapsed is the default.
    var open by rememberSaveable { mutableStateOf<List<Int>>(emptyList()) }
    Column {
        HeaderLine(part.table)
        // onToggle adds a row only when it is absent, so the open list never holds duplicates.
        GroupRows(
            rows = tree[null].orEmpty(),
            depth = 0,
            part = part,
            tree = tree,
            open = open,
            onMarkerClick = onMarkerClick,
            link = link,
            onToggle = { row ->
                open = if (row in open) open - row else open + row
            },
        )
    }
}

/** The header row: one plain-text cell per column, weighted like the data cells. */
@Composable
private fun HeaderLine(table: MessagePart.Table) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(DordatroShapes.control)
            .background(DordatroTheme.colors.content.copy(alpha = 0.05f))
            .padding(vertical = DordatroSpacing.xs),
    ) {
        table.header.forEach { cell ->
            AppText(
                text = cell.plain.trim(),
                modifier = Modifier.weight(1f).padding(horizontal = TABLE_CELL_PADDING),
                role = TextRole.Body,
            )
        }
    }
}

/** Renders the children of one parent; recursion draws the next level when it is open. */
@Composable
private fun GroupRows(
    rows: List<Int>,
    depth: Int,
    part: MessagePart.MetricGroups,
    tree: Map<Int?, List<Int>>,
    open: List<Int>,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
    onToggle: (Int) -> Unit,
) {
    val reduceMotion = LocalReduceMotion.current
    rows.forEach { row ->
        val isGroup = tree[row].orEmpty().isNotEmpty()
        // Open state is kept per row, not per path: collapsing a parent leaves its open children
        // in the list, and they show open again when the parent reopens.
        val expanded = row in open
        GroupRow(
            table = part.table,
            row = row,
            depth = depth,
            hasChildren = isGroup,
            expanded = expanded,
            onMarkerClick = onMarkerClick,
            link = link,
            onToggle = { onToggle(row) },
        )
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(DordatroTheme.colors.hairline),
        )
        // Rows without children render nothing below their line.
        if (isGroup) {
            // With reduce-motion only the expand and shrink durations drop to 0; the fades keep
            // their default spec.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(tween(if (reduceMotion) 0 else 200)) + fadeIn(),
                exit = shrinkVertically(tween(if (reduceMotion) 0 else 200)) + fadeOut(),
            ) {
                // Children are composed only while visible.
                Column {
                    // Each level adds one GROUP_INDENT to the first cell.
                    GroupRows(tree[row].orEmpty(), depth + 1, part, tree, open, onMarkerClick, link, onToggle)
                }
            }
        }
    }
}

/** One data line: the chevron + indent live in the first cell; other columns align under. */
@Composable
private fun GroupRow(
    table: MessagePart.Table,
    row: Int,
    depth: Int,
    hasChildren: Boolean,
    expanded: Boolean,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
    onToggle: () -> Unit,
) {
    // Columns follow the header count. Cells beyond it are not drawn, and a short row leaves empty
    // weighted slots.
    val cells = table.rows[row].cells
    // A row with no cells gets an empty title in its toggle description.
    val title = cells.firstOrNull()?.plain?.trim().orEmpty()
    // This source is shared with clickable, so focus is tracked only on group rows; leaf rows
    // never show the focus ring.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(DordatroShapes.control)
            .then(if (focused) Modifier.focusRingBorder() else Modifier)
            .then(
                if (hasChildren) {
                    // Click, hand cursor and toggle semantics go on group rows only. The pressed
                    // indication is off; focusRingBorder above marks focus.
                    Modifier
                        .handCursor()
                        .clickable(
                            interactionSource = source,
                            indication = null,
                            role = Role.Button,
                            onClick = onToggle,
                        )
                        .semantics {
                            contentDescription = Strings.groupToggle(title)
                            // Strings.groupToggle names the row, and this reports its current
                            // state separately.
                            stateDescription = if (expanded) "Expanded" else "Collapsed"
                        }
                } else {
                    Modifier
                },
            )
            .padding(vertical = DordatroSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        (0 until table.header.size).forEach { col ->
            val cell = cells.getOrNull(col)
            // Indent rides the first cell only, so the metric columns keep their alignment
            // with the header row at every depth.
            val indent = if (col == 0) GROUP_INDENT * depth else 0.dp
            // Indent goes on after the cell padding. For example, depth 2 gives 36dp extra start
            // padding.
            Row(
                Modifier
                    .weight(1f)
                    .padding(horizontal = TABLE_CELL_PADDING)
                    .padding(start = indent),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every first cell gets the chevron slot, so a leaf's text lines up with a group's
                // text at the same depth.
                if (col == 0) ExpandSign(hasChildren, expanded)
                // A blank cell draws no text, but its weighted slot still holds the column width.
                if (cell != null && cell.plain.isNotBlank()) {
                    // A group's name reads semibold; other cells keep the table cell style.
                    val isGroupName = hasChildren && col == 0
                    // fill = false lets the text take up to the free width without claiming all of
                    // it, so the source button sits right after the text.
                    InlineText(
                        inlines = cell.inlines,
                        style = tableCellStyle().let {
                            if (isGroupName) it.copy(fontWeight = FontWeight.SemiBold) else it
                        },
                        onMarkerClick = onMarkerClick,
                        modifier = Modifier.weight(1f, fill = false),
                        link = link,
                    )
                    if (hasIcon(cell)) {
                        // Each cell with an icon keeps its own saveable open flag, held only while
                        // that cell shows an icon.
                        var sourceOpen by rememberSaveable { mutableStateOf(false) }
                        SourceButton(
                            cell,
                            table.header.getOrNull(col)?.plain.orEmpty(),
                            cell.plain,
                            onMarkerClick,
                            false,
                            sourceOpen,
                            { sourceOpen = it },
                        )
                    }
                }
            }
        }
    }
}

/** The chevron, or an equal-sized empty slot for a leaf — alignment is the point. */
@Composable
private fun ExpandSign(hasChildren: Boolean, expanded: Boolean) {
    val size = DordatroSizes.iconSizeSmall
    val slot = Modifier.padding(end = DordatroSpacing.xxs).size(size)
    if (hasChildren) {
        Icon(
            DordatroIcon.ChevronRight.vector,
            contentDescription = null,
            modifier = slot.graphicsLayer {
                // When expanded, the right-pointing chevron is turned a quarter turn.
                rotationZ = if (expanded) QUARTER_TURN else 0f
            },
            tint = DordatroTheme.colors.contentSecondary,
        )
    } else {
        // The empty box takes the same padded size as the chevron.
        Box(slot)
    }
}

private const val QUARTER_TURN = 90f
