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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import java.util.Locale

/* ---- The shared content shell ---------------------------------------------------------------
 * Shared building blocks that feature screens compose: section labels, attention strips,
 * index rows, cards, card grids and the page column.
 */

// ---------------------------------------------------------------------------------------
// Chrome-scale and chrome-opacity knobs.
// ---------------------------------------------------------------------------------------
// Letter spacing of the uppercase section label.
private val SECTION_LABEL_TRACKING = 0.8.sp

/** How strongly the warn wash reads through `.attention` (alpha of signalWarn over the card). */
private const val ATTENTION_WASH_ALPHA = 0.07f

/** How strongly the warn edge reads through `.attention` (alpha of signalWarn). */
private const val ATTENTION_BORDER_ALPHA = 0.35f

/** Size of the leading icon on a [HoldingCard]. */
private val HOLDING_CARD_ICON = 20.dp

// ---------------------------------------------------------------------------------------
// .section-rule — label · optional trailing action.
// ---------------------------------------------------------------------------------------

/**
 * A small-uppercase [SectionLabel] on the left and an optional [trailing] slot pushed to the
 * end of the row.
 */
@Composable
fun SectionRule(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = DordatroTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionLabel(title)
        // Pushes the trailing slot to the row's end.
        Spacer(Modifier.weight(1f))
        // With no trailing slot the spacer still fills the row, so the label sits alone at the
        // start.
        trailing?.invoke()
    }
}

// ---------------------------------------------------------------------------------------
// .section-label — a standalone small-uppercase section title.
// ---------------------------------------------------------------------------------------

/**
 * A standalone `.section-label` ([SectionRule] is [SectionLabel] plus a trailing slot).
 * Declared as a heading so screen-reader heading navigation reaches each named zone.
 */
@Composable
fun SectionLabel(title: String, modifier: Modifier = Modifier) {
    // .section-label owns its type: caption size in SemiBold with wide tracking.
    Text(
        text = title.uppercase(Locale.getDefault()),
        modifier = modifier.semantics { heading() },
        style = DordatroTheme.type.caption.copy(
            fontWeight = FontWeight.SemiBold,
            letterSpacing = SECTION_LABEL_TRACKING,
        ),
        color = DordatroTheme.colors.contentSecondary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// ---------------------------------------------------------------------------------------
// .attention — the full-width warn row.
// ---------------------------------------------------------------------------------------

/**
 * The `.attention` warn row: a warn icon, a body line with an optional [mark] emphasised,
 * then an optional quiet action and an optional dismiss button.
 */
@Composable
fun AttentionStrip(
    text: String,
    modifier: Modifier = Modifier,
    mark: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    dismissLabel: String? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val colors = DordatroTheme.colors
    // Wash and border are drawn before padding, so they cover the full strip, padding included.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(DordatroShapes.pane)
            // .attention is warn-edged and washed: a faint signalWarn wash composited over the card.
            .background(colors.signalWarn.copy(alpha = ATTENTION_WASH_ALPHA).compositeOver(colors.surfaceCard))
            .border(DordatroSizes.hairline, colors.signalWarn.copy(alpha = ATTENTION_BORDER_ALPHA), DordatroShapes.pane)
            .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the text beside it carries the meaning for screen readers.
        Icon(
            imageVector = DordatroIcon.Warning.vector,
            contentDescription = null,
            modifier = Modifier.size(DordatroSizes.iconSize),
            tint = colors.signalWarn,
        )
        // Weight 1 lets the text take the leftover width, keeping action and dismiss at the row's
        // end.
        EmphasisText(
            text = text,
            mark = mark,
            role = TextRole.Body,
            tone = ContentTone.Primary,
            modifier = Modifier.weight(1f),
        )
        // The action shows only when both label and handler are given; either alone renders
        // nothing.
        if (actionLabel != null && onAction != null) {
            AppButton(actionLabel, onClick = onAction, style = ButtonStyle.Quiet, compact = true)
        }
        // The dismiss button likewise needs both dismissLabel and onDismiss; dismissLabel becomes
        // its accessible name.
        if (dismissLabel != null && onDismiss != null) {
            AppIconButton(
                icon = DordatroIcon.Close,
                contentDescription = dismissLabel,
                onClick = onDismiss,
            )
        }
    }
}

// ---------------------------------------------------------------------------------------
// .question-row / .count-pill — index rows.
// ---------------------------------------------------------------------------------------

/**
 * The `.question-row`: a row carrying a [question], an optional [badge] pill and a [meta]
 * caption. The whole row is the click target. While [raised], the row wears a surface-card
 * fill with a hairline edge; otherwise it only washes on hover.
 */
@Composable
fun QuestionRow(
    question: String,
    meta: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    raised: Boolean = false,
) {
    val colors = DordatroTheme.colors
    // remember keeps one source across recompositions. A new one each time would drop the hover
    // and focus state collected below.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    // raised takes precedence: a raised row keeps the card fill and does not wash on hover.
    val background = if (raised) colors.surfaceCard else if (hovered) colors.hover else Color.Transparent
    // indication is null on the clickable, so hover wash and the focus ring stand in for press
    // feedback. Clip comes before background so the fill follows the pane shape.
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(background)
            .then(
                if (raised) Modifier.border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
                else Modifier,
            )
            // keyboard-reachable: focus wears the focus ring.
            .then(if (focused) Modifier.focusRingBorder() else Modifier)
            .hoverable(source)
            .handCursor()
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(question, role = TextRole.Reading, maxLines = 2)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
            // Without a badge the meta caption starts at the row's leading edge.
            if (badge != null) {
                CountPill(badge)
            }
            AppText(meta, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
        }
    }
}

/**
 * The `.count-pill`: the small rounded-pill badge [QuestionRow] shows before its meta line.
 */
@Composable
fun CountPill(text: String, modifier: Modifier = Modifier) {
    // Clip precedes background so the inkWash fill is pill-shaped; padding comes after, so the
    // fill surrounds the text with that inset.
    Text(
        text = text,
        modifier = modifier
            .clip(DordatroShapes.pill)
            .background(DordatroTheme.colors.inkWash)
            .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xxs),
        style = DordatroTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
        color = DordatroTheme.colors.ink,
        maxLines = 1,
    )
}

// ---------------------------------------------------------------------------------------
// .holding-card / .card-columns — the card grid.
// ---------------------------------------------------------------------------------------

/**
 * The `.holding-card`: one clickable card — an [icon], the [title], an optional [detail] line,
 * an optional [badge] and, when [menu] and [menuLabel] are given, a context menu plus a row
 * menu button that appears on hover or focus.
 */
@Composable
fun HoldingCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    /** Part of [detail] rendered emphasised. */
    detailMark: String? = null,
    detailTone: ContentTone = ContentTone.Secondary,
    icon: DordatroIcon = DordatroIcon.Brains,
    badge: String? = null,
    /** Context menu actions; null = no menu. */
    menu: (() -> List<MenuItem>)? = null,
    /** Accessible name of the row menu button; shown only together with [menu]. */
    menuLabel: String? = null,
) {
    val colors = DordatroTheme.colors
    // One remembered source is shared by hoverable and clickable, so the same hover and focus
    // state drives the background wash, the focus ring and the row menu button's visibility.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    // The card is built once as a lambda so it can be placed inside ContextMenuArea or on its own
    // without duplicating the Row.
    val card: @Composable () -> Unit = {
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(if (hovered) colors.hover else colors.surfaceCard)
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
            .then(if (focused) Modifier.focusRingBorder() else Modifier)
            .hoverable(source)
            .handCursor()
            // The whole card is the click target.
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon.vector,
            contentDescription = null,
            modifier = Modifier.size(HOLDING_CARD_ICON),
            tint = colors.ink,
        )
        Column(
            // Title and detail both stay on one line.
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
        ) {
            // Card titles read as object names: SemiBold body, one line, ending in "…".
            Text(
                text = title,
                style = DordatroTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null detail leaves only the title, vertically centred beside the icon.
            if (detail != null) {
                EmphasisText(
                    text = detail,
                    mark = detailMark,
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                    maxLines = 1,
                    markTone = detailTone,
                )
            }
        }
        if (badge != null) {
            // This gap comes on top of the row's md spacing, setting the badge slightly further
            // from the text column.
            Spacer(Modifier.width(DordatroSpacing.xs))
            QuietBadge(badge)
        }
        // The row menu button shows while the card is hovered or focused.
        if (menu != null && menuLabel != null) {
            // The button follows hover or focus, so a keyboard user who tabs onto the card can
            // reach it.
            RowMenuButton(
                label = menuLabel,
                visible = hovered || focused,
                items = menu,
            )
        }
    }
    }
    // With menu but no menuLabel the card still gets the context menu, just no row menu button.
    // Without menu the same Row renders unwrapped.
    if (menu != null) {
        ContextMenuArea(menu) { card() }
    } else {
        card()
    }
}

/**
 * A small quiet caption badge on a raised rounded ground, as shown on a [HoldingCard].
 */
@Composable
fun QuietBadge(text: String, modifier: Modifier = Modifier) {
    AppText(
        text,
        modifier
            .clip(DordatroShapes.control)
            .background(DordatroTheme.colors.surfaceRaised)
            .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xxs),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
        maxLines = 1,
    )
}

/**
 * `.brightness` — renders [text] with the first occurrence of [mark] emphasised in SemiBold
 * at [markTone]; the rest of the line uses [role] and [tone].
 *
 * If [mark] is null or does not occur in [text] the line renders plain.
 */
@Composable
fun EmphasisText(
    text: String,
    mark: String?,
    modifier: Modifier = Modifier,
    role: TextRole = TextRole.Body,
    tone: ContentTone = ContentTone.Primary,
    markTone: ContentTone = ContentTone.Primary,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Only the first occurrence of mark is emphasised; later repeats render plain. For text "3 of
    // 5 ready" and mark "5", at is 5, giving "3 of " + emphasised "5" + " ready".
    val at = if (mark != null) text.indexOf(mark) else -1
    // If mark is null or not found, the line renders plain with the caller's role, tone and
    // maxLines, so absent highlights never fail.
    if (mark == null || at < 0) {
        // Returning here avoids building an annotated string for the plain case.
        AppText(text, modifier, role, tone, maxLines = maxLines)
        return
    }
    // The marked part gets both the mark colour and SemiBold weight.
    val rich = markTone.color()
    val annotated = buildAnnotatedString {
        append(text.substring(0, at))
        withStyle(SpanStyle(color = rich, fontWeight = FontWeight.SemiBold)) { append(mark) }
        // The suffix starts right after the mark: at + mark.length is 6 in the example above,
        // leaving " ready".
        append(text.substring(at + mark.length))
    }
    // maxLines == Int.MAX_VALUE means "no ellipsis"; only apply overflow when truncating.
    val overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis
    androidx.compose.material3.Text(
        annotated, modifier,
        style = role.style(), color = tone.color(), maxLines = maxLines, overflow = overflow,
    )
}

/**
 * A small error-coloured dot. [label], when given, is its screen-reader description.
 */
@Composable
fun AttentionDot(label: String? = null, modifier: Modifier = Modifier) {
    // Without label the dot has no description and is silent to screen readers.
    Box(
        modifier.size(DordatroSizes.coverageKeyDot).clip(DordatroShapes.pill)
            .background(DordatroTheme.colors.signalError)
            .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier),
    )
}

/**
 * `.page-column` — the shared content column: capped at the page width and a single vertical
 * run of children at [spacing].
 */
@Composable
fun PageColumn(
    modifier: Modifier = Modifier,
    spacing: Dp = DordatroSpacing.xl,
    content: @Composable ColumnScope.() -> Unit,
) {
    // widthIn must come before fillMaxWidth: it lowers the maximum first, so the fill stops at
    // contentMaxPage. Reversed, fillMaxWidth would fix the width to the full incoming maximum and
    // the cap could not shrink it.
    Column(
        modifier = modifier.widthIn(max = DordatroSizes.contentMaxPage).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * `.card-columns` — lays [items] out in rows of [columns] equally weighted cells separated by
 * [spacing]; a partial last row is padded with empty cells so its cards keep the column width.
 */
@Composable
fun <T> CardColumns(
    items: List<T>,
    modifier: Modifier = Modifier,
    columns: Int = 2,
    spacing: Dp = DordatroSpacing.md,
    item: @Composable (T) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // chunked needs columns of at least 1 and throws otherwise. An empty items list yields no
        // rows, leaving an empty column. For 5 items and 2 columns the rows hold 2, 2 and 1 items.
        items.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                rowItems.forEach { entry -> Box(Modifier.weight(1f)) { item(entry) } }
                // Each chunk holds at most columns items, so this count is never negative. The
                // 1-item last row in the example gets one weighted spacer, keeping its card at
                // half width.
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
