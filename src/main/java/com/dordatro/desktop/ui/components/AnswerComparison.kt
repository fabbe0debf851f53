/*
 * Renders a comparison answer as a horizontally scrolling row of equal-width cards, one per
 * compared entity, each listing every attribute with that entity's value or a "Not found in the
 * sources" line. AnswerComparison reshapes the table into (entity, cells) pairs according to its
 * orientation, sizes the cards from the available width, and passes each pair to EntityCard.
 * ViewAsTableSwitch separately toggles between a caller-supplied block and AnswerTable on the same
 * data, keeping its choice in saveable state.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Used when a row has no first cell, so the row still yields a label and the entity and attribute
 * lists stay aligned.
 */
private val EMPTY = AnswerTableCell(emptyList(), "", emptyList())

/**
 * Floor on card width: when splitting the box among many entities would go below this, cards keep
 * 200dp and the row scrolls instead.
 */
private val MIN_CARD = 200.dp
private val CARD_SLACK = 2.dp // extra width added to the gaps between cards
/**
 * Alpha applied to the content colour behind even-indexed attribute rows; odd rows get alpha 0, so
 * they are unshaded.
 */
private const val STRIPE = 0.035f // attribute-row shading

/** A switch between a block and the same data shown as a table. */
@Composable
fun ViewAsTableSwitch(
    table: MessagePart.Table,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
    blockLabel: String,
    block: @Composable () -> Unit,
) {
    // Starts false, so the caller's block shows first, and rememberSaveable keeps the choice
    // across recomposition and state restoration.
    var asTable by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        DisableSelection {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted spacer takes all free width, pushing the button to the row's end.
                Spacer(Modifier.weight(1f))
                // Once open, the button is labelled with the block it switches back to.
                AppButton(
                    if (asTable) blockLabel else "View as table",
                    onClick = { asTable = !asTable },
                    style = ButtonStyle.Quiet,
                )
            }
        }
        if (asTable) AnswerTable(table, onMarkerClick, link) else block()
    }
}

// -- The compare shape -----------------------------------------------------
//
// Each source gets its own card, read attribute by attribute; the cards sit in
// a horizontally scrolling row.

/**
 * A contrast across sources, as parallel cards.
 */
@Composable
fun AnswerComparison(
    part: MessagePart.Comparison,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
) {
    val table = part.table
    val entities: List<Pair<AnswerTableCell, List<AnswerTableCell?>>>
    val attributes: List<AnswerTableCell>
    // Rows are entities: the header's first cell is the corner, so the attribute labels start
    // after it. For header [_, Price, Size] and row [A, 10], entity A gets cells [10, null], with
    // short rows padded by null so each index matches its attribute.
    if (part.entitiesAreRows) {
        attributes = table.header.drop(1)
        entities = table.rows.map { row ->
            val name = row.cells.firstOrNull() ?: EMPTY
            name to attributes.indices.map { row.cells.getOrNull(it + 1) }
        }
    } else {
        // Transposed case: each row's first cell is an attribute label and each header cell after
        // the first names an entity. The entity at index 0 takes column 1 of every row.
        attributes = table.rows.map { it.cells.firstOrNull() ?: EMPTY }
        entities = table.header.drop(1).mapIndexed { source, name ->
            name to table.rows.map { it.cells.getOrNull(source + 1) }
        }
    }

    BoxWithConstraints {
        // The gap is the total spacing between cards plus the slack. coerceAtLeast(1) below avoids
        // dividing by zero when there are no entities.
        val gap = DordatroSpacing.sm * (entities.size - 1) + CARD_SLACK
        // With a maxWidth of 900dp, 3 entities and sm at 8dp, the gap is 18dp and each card is
        // 882/3 = 294dp. A result under 200dp is raised to MIN_CARD.
        val card = maxOf(MIN_CARD, (maxWidth - gap) / entities.size.coerceAtLeast(1))
        // The row takes the tallest card's height and every card fills it.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card gets the same width and fills the row height, which IntrinsicSize.Min sets
            // to the tallest card.
            entities.forEach { (entity, cells) ->
                EntityCard(
                    entity, attributes, cells,
                    Modifier.width(card).fillMaxHeight(),
                    onMarkerClick, link,
                )
            }
        }
    }
}

/**
 * Draws one entity: its name as an accessibility heading, then a block per attribute, reading
 * cells by the attribute's index.
 */
@Composable
private fun EntityCard(
    entity: AnswerTableCell,
    attributes: List<AnswerTableCell>,
    cells: List<AnswerTableCell?>,
    modifier: Modifier,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier = modifier
            .clip(DordatroShapes.control)
            .border(1.dp, colors.hairline, DordatroShapes.control)
            .padding(DordatroSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        // The name uses the table cell style, made semi-bold.
        val nameStyle = tableCellStyle().copy(fontWeight = FontWeight.SemiBold)
        Text(
            entity.plain.trim(),
            modifier = Modifier.semantics { heading() },
            color = colors.content,
            style = nameStyle,
        )
        // Row parity picks the stripe, so shading alternates starting with the first attribute.
        attributes.forEachIndexed { row, attribute ->
            // Attributes stack: the label goes above and the value takes the
            // card's full width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(DordatroShapes.control)
                    .background(colors.content.copy(alpha = if (row % 2 == 0) STRIPE else 0f))
                    .padding(horizontal = DordatroSpacing.xs, vertical = DordatroSpacing.xxs),
                verticalArrangement = Arrangement.Top,
            ) {
                AppText(
                    attribute.plain.trim(),
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                )
                // A null cell from padding and a blank cell are both treated as absent and get the
                // fallback text.
                val cell = cells.getOrNull(row)?.takeIf { it.plain.isNotBlank() }
                if (cell != null) {
                    // The value with its source button beside it.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f, fill = false) lets long text shrink to leave room for the
                        // source button without stretching short values.
                        InlineText(
                            cell.inlines,
                            tableCellStyle(), onMarkerClick,
                            Modifier.weight(1f, fill = false),
                            link,
                        )
                        // The source button appears only when hasIcon accepts the cell.
                        if (hasIcon(cell)) {
                            // Remembered inside the loop, so each cell keeps its own popup flag.
                            // SourceButton reports the new open state through the trailing lambda.
                            var popupOpen by rememberSaveable { mutableStateOf(false) }
                            // The attribute label and the cell's plain text go along with the cell
                            // itself.
                            SourceButton(
                                cell, attribute.plain, cell.plain,
                                onMarkerClick, highlighted = false, menuOpen = popupOpen,
                            ) { popupOpen = it }
                        }
                    }
                } else {
                    // Shown in the secondary colour so missing values read as distinct from real
                    // ones.
                    Text(
                        "Not found in the sources",
                        color = colors.contentSecondary,
                        style = tableCellStyle(),
                    )
                }
            }
        }
    }
}
