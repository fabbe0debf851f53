package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/** Opacity of the `surfaceRaised` tint on striped table rows. */
private const val STRIPE_ALPHA = 0.5f

/**
 * One row in a list: [leadingIcon] (falling back to [leadingImage]), a [title] over an optional
 * [subtitle], and a [trailing] slot. [selected] washes the row `DordatroColors.inkWash` and exposes
 * `selected` semantics.
 *
 * [onClick] makes the row clickable with a hand cursor under [role]; [onDoubleClick] adds a
 * double-click action; null leaves a static row. A focused row shows a focus ring. [menu], when
 * set, wraps the row in a `ContextMenuArea` with those items.
 */
@Composable
@Suppress("LongParameterList") // trailing content + the optional click/double-click/menu behaviour.
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leadingIcon: DordatroIcon? = null,
    leadingImage: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    menu: (() -> List<MenuItem>)? = null,
    role: Role = Role.Button,
    verticalPadding: Dp = DordatroSpacing.xs,
    lineGap: Dp = 0.dp,
) {
    val colors = DordatroTheme.colors
    // One source feeds both hoverable and combinedClickable, so the hover and focus states below
    // reflect the same element. Without onClick nothing here is focusable, so focused stays false
    // and no ring is drawn.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    // Selected wins over hovered, so hovering a selected row keeps the inkWash.
    val rowBackground =
        when {
            selected -> colors.inkWash
            hovered -> colors.hover
            else -> Color.Transparent
        }
    // indication = null turns off the default press effect. Hover and selection feedback come only
    // from rowBackground and the focus ring.
    val clickable =
        if (onClick != null) {
            // onDoubleClick folds into the single clickable via combinedClickable.
            Modifier
                .handCursor()
                .combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    role = role,
                    onDoubleClick = onDoubleClick,
                    onClick = onClick,
                )
        } else {
            Modifier
        }

    // Built as a lambda so the same row can be placed either inside ContextMenuArea or on its own,
    // without duplicating the modifier chain.
    val content: @Composable () -> Unit = {
        var rowModifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = DordatroSizes.rowHeight)
                .clip(DordatroShapes.control)
                .background(rowBackground)
        rowModifier = rowModifier.then(if (focused) Modifier.focusRingBorder() else Modifier)
        rowModifier = rowModifier.hoverable(interaction).then(clickable)
        // Expose selection to accessibility.
        rowModifier = rowModifier.semantics { this.selected = selected }
        rowModifier = rowModifier.padding(horizontal = DordatroSpacing.sm, vertical = verticalPadding)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // leadingIcon takes precedence; leadingImage is used only when leadingIcon is null.
            // With neither, the spacer is skipped too and the text starts flush.
            val icon = leadingIcon?.vector ?: leadingImage
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(DordatroSizes.iconSize),
                    tint = if (selected) colors.ink else colors.contentSecondary,
                )
                Spacer(Modifier.width(DordatroSpacing.sm))
            }
            // weight(1f) lets the text column take the leftover width, pushing trailing to the end
            // edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(lineGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title and subtitle are capped at one line each, so a row's height does not grow
                // with long text.
                AppText(title, maxLines = 1)
                if (subtitle != null) {
                    AppText(subtitle, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
                }
            }
            if (trailing != null) {
                Spacer(Modifier.width(DordatroSpacing.sm))
                trailing()
            }
        }
    }

    // menu is passed on as a function rather than as a built list of items.
    if (menu != null) {
        ContextMenuArea(menu) { content() }
    } else {
        content()
    }
}

/**
 * A titled group in the auxiliary sidebar: a [SectionLabel] header then the group content stacked
 * top-aligned at the start.
 */
@Composable
fun SidebarSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The section is full width with its content stacked from the top; SectionLabel's start
    // padding lines the label up with the sm horizontal padding that ListRow applies.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel(
            title,
            modifier =
                Modifier.padding(
                    start = DordatroSpacing.sm,
                    top = DordatroSpacing.md,
                    bottom = DordatroSpacing.xs,
                ),
        )
        content()
    }
}

/**
 * A small `pill` status capsule: a [BadgeTone]-coloured dot beside [text] on an `inkWash`
 * background. Mapping — [BadgeTone.Positive] OK, [BadgeTone.Attention] WARN,
 * [BadgeTone.Negative] ERROR, [BadgeTone.Neutral] SECONDARY, [BadgeTone.Signal] INK.
 */
@Composable
fun StatusBadge(
    text: String,
    tone: BadgeTone,
    modifier: Modifier = Modifier,
) {
    // This when has no else branch, so adding a BadgeTone value fails compilation until it is
    // mapped here.
    val contentTone =
        when (tone) {
            BadgeTone.Positive -> ContentTone.Ok
            BadgeTone.Attention -> ContentTone.Warn
            BadgeTone.Negative -> ContentTone.Error
            BadgeTone.Neutral -> ContentTone.Secondary
            BadgeTone.Signal -> ContentTone.Ink
        }
    Row(
        modifier =
            modifier
                .heightIn(min = DordatroSizes.chipHeight)
                .clip(DordatroShapes.pill)
                .background(DordatroTheme.colors.inkWash)
                .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        // The dot and the caption share contentTone, so their colours always match.
        Box(
            Modifier.size(DordatroSizes.coverageKeyDot)
                .clip(DordatroShapes.pill)
                .background(contentTone.color()),
        )
        AppText(text, role = TextRole.Caption, tone = contentTone, maxLines = 1)
    }
}

/**
 * A lightweight row-based table. [columns] share the row width by their `weight`; column widths
 * ALIGN between the header and the rows. [keyOf] stabilises [LazyColumn] row identity. Rows
 * support single-click ([onRowClick]), double-click ([onRowDoubleClick]), a right-click [rowMenu]
 * (via `ContextMenuArea`), a hover tint, a focus-visible ring, and a per-row accessibility
 * description ([rowDescription]). When [selectedKey] matches a row's [keyOf] it gets the
 * `inkWash` tint + `selected` semantics.
 */
@Composable
@Suppress("LongParameterList") // columns + selection + click/double-click/menu/description.
fun <T> DataTable(
    columns: List<TableColumn<T>>,
    rows: List<T>,
    keyOf: (T) -> Any,
    modifier: Modifier = Modifier,
    selectedKey: Any? = null,
    onRowClick: ((T) -> Unit)? = null,
    onRowDoubleClick: ((T) -> Unit)? = null,
    rowMenu: ((T) -> List<MenuItem>)? = null,
    rowDescription: ((T) -> String)? = null,
) {
    val colors = DordatroTheme.colors
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Headings use the same weights as the cells in TableRow, so each heading shares its
            // column's proportion of the width.
            columns.forEach { column ->
                AppText(
                    column.heading,
                    modifier = Modifier.weight(column.weight),
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                    maxLines = 1,
                )
            }
        }
        // Sits between the header and the scrolling rows, so it stays in place while the rows
        // scroll.
        HorizontalDivider(color = colors.hairline)
        LazyColumn {
            // keyOf must give a distinct key per row, because LazyColumn rejects duplicate keys.
            // Stripes go on odd positions. The position comes from indexOf, which matches by
            // equality, so rows equal to an earlier one take that earlier row's parity.
            items(rows, key = keyOf) { row ->
                TableRow(
                    columns = columns,
                    row = row,
                    striped = rows.indexOf(row) % 2 == 1,
                    selected = keyOf(row) == selectedKey,
                    onClick = onRowClick?.let { { it(row) } },
                    onDoubleClick = onRowDoubleClick?.let { { it(row) } },
                    menu = rowMenu?.let { { it(row) } },
                    description = rowDescription?.invoke(row),
                )
            }
        }
    }
}

/** One [DataTable] row: the click/menu/description modifier chain plus the column cells. */
@Composable
@Suppress("LongParameterList") // one row = its columns + row identity + optional click/menu/description.
internal fun <T> TableRow(
    columns: List<TableColumn<T>>,
    row: T,
    striped: Boolean,
    selected: Boolean,
    onClick: (() -> Unit)?,
    onDoubleClick: (() -> Unit)?,
    menu: (() -> List<MenuItem>)?,
    description: String?,
) {
    val colors = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    // Precedence runs selected, then hovered, then striped. The stripe tint shows only on rows
    // that are neither selected nor hovered.
    val rowBackground = when {
        selected -> colors.inkWash
        hovered -> colors.hover
        striped -> colors.surfaceRaised.copy(alpha = STRIPE_ALPHA)
        else -> Color.Transparent
    }
    val content: @Composable () -> Unit = {
        var rowModifier = Modifier.fillMaxWidth().heightIn(min = DordatroSizes.rowHeight).background(rowBackground)
        rowModifier = rowModifier.then(if (focused) Modifier.focusRingBorder() else Modifier)
        // Hover runs on every row; the hand cursor and the single combined clickable
        // (click + double-click) only when the row is clickable.
        rowModifier = rowModifier.hoverable(interaction)
        if (onClick != null) {
            // Table rows always use Role.Button, unlike ListRow, which takes a role parameter.
            rowModifier = rowModifier.then(
                Modifier.handCursor().combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onDoubleClick = onDoubleClick,
                    onClick = onClick,
                ),
            )
        }
        // Selection and the optional row description for accessibility.
        rowModifier = rowModifier.semantics {
            this.selected = selected
            // The content description is set only when one is given, so rows without
            // rowDescription carry only selection semantics.
            if (description != null) this.contentDescription = description
        }
        rowModifier = rowModifier.padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xs)
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            columns.forEach { col ->
                Box(modifier = Modifier.weight(col.weight), contentAlignment = Alignment.TopStart) {
                    col.cell(row)
                }
            }
        }
    }
    if (menu != null) {
        ContextMenuArea(menu) { content() }
    } else {
        content()
    }
}

/**
 * The shared admin-tab template: a LEFT identity column (title / detail / support text) and a
 * RIGHT trailing part (a fixed-width status column + a fixed-width action column), with an
 * optional [below] slot under the row. [tinted] applies the `surfaceRaised` card.
 *
 * Accessibility: the row is ONE focusable element that merges its descendants and exposes
 * [description], when given, as its content description.
 */
@Suppress("LongParameterList") // admin row: identity text + nullable status/action/below slots + tint + a11y label.
@Composable
fun AdminRow(
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    support: String? = null,
    tinted: Boolean = false,
    description: String? = null,
    status: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(DordatroShapes.control)
                .background(if (tinted) colors.surfaceRaised else Color.Transparent)
                .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            // One focusable, merged element carrying the description.
            modifier = Modifier.fillMaxWidth().focusable().semantics(mergeDescendants = true) {
                if (description != null) contentDescription = description
            },
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // LEFT: identity — weight(1f) so the status/action columns keep their fixed widths.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(title, maxLines = 1)
                detail?.let { AppText(it, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1) }
                support?.let {
                    // Only the support line is selectable, so it can be copied. Title and detail
                    // are not selectable.
                    AppText(it, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1, selectable = true)
                }
            }
            // STATUS slot: a fixed-width column with end-aligned chips, so status chips end at
            // the same x in every row.
            Row(
                modifier = Modifier.width(DordatroSizes.adminStatusColumn),
                horizontalArrangement = Arrangement.spacedBy(space = DordatroSpacing.xs, alignment = Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The slot keeps its fixed width even when status is null, so action columns still
                // line up across rows.
                status?.invoke()
            }
            // ACTION slot: a narrow fixed-width column, end-aligned, so the action lands at the
            // same x in every row.
            Box(modifier = Modifier.width(DordatroSizes.adminActionColumn), contentAlignment = Alignment.CenterEnd) {
                // Width is reserved even without an action, keeping the status column's end edge
                // at the same x in every row.
                action?.invoke()
            }
        }
        // Optional full-width content below the row.
        below?.invoke()
    }
}
