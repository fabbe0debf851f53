/*
 * Builds the small pieces of an answer table: a toolbar with a status line, a reset button and a
 * row filter; source marks that open one citation directly or list several in a menu; a sort
 * indicator; and a text style and key helpers. The filter text, the menu's open flag and the
 * highlight all belong to the caller, who passes them in with callbacks. HeaderSources is the only
 * part that keeps its own state, the open flag of its menu. SourceButton and MarkRoom use the same
 * size constants, so a cell with a mark and a cell without one take the same room.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines

import androidx.compose.ui.text.TextStyle

// Small parts of AnswerTable.

internal val TABLE_ACTIVATE_KEYS = setOf(Key.Enter, Key.NumPadEnter, Key.Spacebar)

internal val TABLE_SOURCES_LABEL = "Table sources. Use the arrow keys to move between them and Return to open one."

internal const val TABLE_NO_SORT = -1

/**
 * Degrees of rotation. Turning the down chevron by this amount makes it point up in SortSign.
 */
internal const val TABLE_HALF_TURN = 180f

internal const val TABLE_HEADER_WASH = 0.05f

internal val TABLE_CELL_PADDING = 8.dp

private val TABLE_SEARCH_WIDTH = 220.dp

private val SORT_CHEVRON = 10.dp

private val SORT_CHEVRON_TUCK = 4.dp

/**
 * A negative gap, so the two stacked chevrons of the unsorted sign overlap by 4dp instead of
 * sitting apart.
 */
private val SORT_CHEVRON_OVERLAP = -SORT_CHEVRON_TUCK

/**
 * SourceButton and MarkRoom both use the gap, width and height below, so each takes 4dp of gap
 * plus a 16 by 14dp box.
 */
private val TABLE_MARK_GAP = 4.dp

private val TABLE_MARK_WIDTH = 16.dp

private val TABLE_MARK_HEIGHT = 14.dp

private val TABLE_MARK_RADIUS = 4.dp

private val TABLE_MARK_GLYPH = 10.dp // the citation glyph

// Alpha of the content colour behind a source mark, at rest and when
// hovered or highlighted.

private const val MARK_WASH = 0.08f

private const val MARK_LIT = 0.18f

/** The toolbar row: status, then `Reset view`, then the row filter;
 *  nothing at all when none of them applies. */

@Composable
internal fun TableToolbar(status: String?, searchable: Boolean, query: String, onQuery: (String) -> Unit, onReset: (() -> Unit)?) {
    // Nothing is drawn when there is no status, no filter and no reset callback. This avoids an
    // empty row that still has its bottom padding.
    if (status == null && !searchable && onReset == null) return
    // Keeps the toolbar's labels out of any text selection around it.
    DisableSelection {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = DordatroSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            // The status takes the width the two commands leave.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // A polite live region makes screen readers announce status changes without
                // interrupting what they are reading.
                if (status != null) AppText(status, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, TextRole.Caption, ContentTone.Secondary)
            }
            // A null onReset means the caller has nothing to reset, so no button is shown.
            if (onReset != null) AppButton("Reset view", onReset, style = ButtonStyle.Quiet)
            if (searchable) TableSearchField(query, onQuery)
        }
    }
}

/**
 * Shows query exactly as given and reports each edit through onQuery, keeping no text of its own.
 * Its border switches to the ink colour while it has focus.
 */
@Composable
private fun TableSearchField(query: String, onQuery: (String) -> Unit) {
    val colors = DordatroTheme.colors
    // remember keeps one interaction source across recompositions. The field writes focus events
    // into it and the decoration reads focus state from it.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    BasicTextField(
        value = query,
        onValueChange = onQuery,
        modifier = Modifier
            .width(TABLE_SEARCH_WIDTH)
            .height(DordatroSizes.controlHeight)
            // Escape clears a non-empty filter.
            .onPreviewKeyEvent { event ->
                val clear = event.type == KeyEventType.KeyDown && event.key == Key.Escape && query.isNotEmpty()
                // Returning true consumes the Escape press. When the query is already empty the
                // result is false, so the key passes on to other handlers.
                if (clear) onQuery("")
                clear
            }
            .semantics { contentDescription = "Filter rows" },
        textStyle = DordatroTheme.type.body.copy(color = colors.content),
        singleLine = true,
        interactionSource = interaction,
        cursorBrush = SolidColor(colors.ink),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .clip(DordatroShapes.control)
                    .border(1.dp, if (focused) colors.ink else colors.hairline, DordatroShapes.control)
                    .padding(horizontal = DordatroSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so its description is null. The field's own semantics
                // give the label.
                Icon(
                    DordatroIcon.Ask.vector, contentDescription = null,
                    modifier = Modifier.size(DordatroSizes.iconSizeSmall), tint = colors.contentSecondary,
                )
                Spacer(Modifier.width(DordatroSpacing.xs))
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // Placeholder while the filter is empty.
                    if (query.isEmpty()) Text("Filter rows", color = colors.contentSecondary, style = DordatroTheme.type.body)
                    // The placeholder and the real field share one Box. The placeholder is drawn
                    // first, so the field and its caret sit on top of it.
                    innerTextField()
                }
            }
        },
    )
}

/**
 * A header's sources: a source button when the header carries no inline
 * markers, otherwise just its marked inlines.
 */
@Composable
internal fun HeaderSources(cell: AnswerTableCell, name: String, onMarkerClick: (CitationMarker) -> Unit) {
    // hasIcon is true when the cell has sources but no inline markers, so the header gets a mark
    // with its own menu state. The mark is never highlighted here.
    if (hasIcon(cell)) {
        var menuOpen by remember { mutableStateOf(false) }
        // cell.plain is the value SourceButton puts into its spoken label.
        SourceButton(cell, name, cell.plain, onMarkerClick, false, menuOpen, { menuOpen = it })
    } else if (cell.sources.isNotEmpty()) {
        // This branch runs when the sources already appear as inline markers, so only those marked
        // inlines are shown. A header with no sources shows nothing.
        InlineText(cell.inlines.filter { it.marker != null }, tableCellStyle(), onMarkerClick)
    }
}

/** The sort indicator: a faint up/down pair when unsorted, otherwise one
 *  chevron, pointing down when [direction] is true and up when false. */
@Composable
internal fun SortSign(direction: Boolean?) {
    val colors = DordatroTheme.colors
    // Null means the column is unsorted.
    if (direction == null) {
        // The two chevrons overlap slightly.
        Column(
            modifier = Modifier.padding(horizontal = DordatroSpacing.xxs),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(SORT_CHEVRON_OVERLAP),
        ) {
            // The first chevron is turned 180° and the second is not, so the pair reads as up
            // above down.
            listOf(TABLE_HALF_TURN, 0f).forEach { turn ->
                Icon(
                    DordatroIcon.ChevronDown.vector, contentDescription = null,
                    modifier = Modifier.size(SORT_CHEVRON).graphicsLayer { rotationZ = turn },
                    tint = colors.contentFaint,
                )
            }
        }
    } else {
        Icon(
            DordatroIcon.ChevronDown.vector, contentDescription = null,
            modifier = Modifier.padding(horizontal = DordatroSpacing.xxs).size(DordatroSizes.iconSizeSmall)
                .graphicsLayer { rotationZ = if (direction) 0f else TABLE_HALF_TURN },
            tint = colors.content,
        )
    }
}

/** Empty space the size of a source mark, gap included. */

@Composable
internal fun MarkRoom() {
    // Uses the same padding and size as the mark in SourceButton, so rows with and without a mark
    // line up.
    Box(Modifier.padding(start = TABLE_MARK_GAP).size(TABLE_MARK_WIDTH, TABLE_MARK_HEIGHT))
}

/**
 * A cell's source mark: opens its one source directly, or a menu of the
 * sources when there are several.
 */
@Composable
internal fun SourceButton(
    cell: AnswerTableCell, column: String, value: String,
    onMarkerClick: (CitationMarker) -> Unit, highlighted: Boolean,
    menuOpen: Boolean, onMenu: (Boolean) -> Unit,
) {
    val colors = DordatroTheme.colors
    // With exactly one source a click opens it directly. With more than one, a click opens the
    // menu.
    val many = cell.sources.size > 1
    val label = if (many) Strings.tableSourcesOf(column, value) else Strings.tableOpenSource(column, value)
    // The same source is used for hovering and clicking, so hover lighting and clicks stay in
    // step.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // One shape is used for both the clip and the focus ring, so the ring follows the pill's
    // corners.
    val pill = RoundedCornerShape(TABLE_MARK_RADIUS)
    Box {
        // The mark cannot take keyboard focus. When highlighted it draws the focus ring and uses
        // the lit wash, so the highlight comes only from the highlighted flag.
        Box(
            modifier = Modifier
                .padding(start = TABLE_MARK_GAP).size(TABLE_MARK_WIDTH, TABLE_MARK_HEIGHT)
                .clip(pill)
                .background(colors.content.copy(alpha = if (hovered || highlighted) MARK_LIT else MARK_WASH))
                .then(if (highlighted) Modifier.focusRingBorder(pill) else Modifier)
                .focusProperties { canFocus = false }
                .hoverable(interaction)
                .handCursor()
                .clickable(interactionSource = interaction, indication = null, role = Role.Button) {
                    // Callers must pass a cell with at least one source. With no sources, many is
                    // false and single() throws.
                    if (many) onMenu(true) else onMarkerClick(cell.sources.single())
                }
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                DordatroIcon.Citation.vector, contentDescription = null,
                modifier = Modifier.size(TABLE_MARK_GLYPH), tint = colors.contentSecondary,
            )
        }
        // The menu exists only when there are several sources. Whether it is open comes from
        // menuOpen, and dismissing it reports false through onMenu.
        if (many) {
            AppMenu(
                menuOpen,
                { onMenu(false) },
                cell.sources.map { source ->
                    val call = citationDisplayLabel(source.label)
                    MenuItem(Strings.citationMarkerLabel(call), { onMarkerClick(source) })
                },
            )
        }
    }
}

/** Text style for table cells: body text at 13.5sp with 21sp lines and
 *  tabular figures. */

@Composable
internal fun tableCellStyle(): TextStyle = DordatroTheme.type.body.copy(
    fontSize = 13.5.sp, lineHeight = 21.sp, fontFeatureSettings = "tnum",
).cssLines()

/**
 * Two sources and no markers gives true. Any inline marker gives false, and so does a cell with no
 * sources.
 */
internal fun hasIcon(cell: AnswerTableCell) = cell.sources.isNotEmpty() && cell.inlines.none { it.marker != null }

/** The index an arrow key moves to from [active] among [count] items
 *  (down/right forward, up/left back, clamped to the ends), or null
 *  when the event is not an arrow key press. */
internal fun arrowStep(event: KeyEvent, count: Int, active: Int): Int? {
    // Returns null for key-up events and when count is 0. The zero check matters: without it,
    // coerceIn would get the empty range 0..-1 and throw.
    if (event.type != KeyEventType.KeyDown || count == 0) return null
    // An out-of-range active is clamped first. For example, active 7 with count 5 gives 4, so Down
    // stays at 4 and Up gives 3; active -1 gives 0, so Down gives 1.
    val at = active.coerceIn(0, count - 1)
    return when (event.key) {
        Key.DirectionDown, Key.DirectionRight -> (at + 1).coerceAtMost(count - 1)
        Key.DirectionUp, Key.DirectionLeft -> (at - 1).coerceAtLeast(0)
        else -> null
    }
}
