/*
 * Shows the passages an answer cited as a column of quotes. PassageQuotes picks how many to show
 * and offers a show-all toggle. PassageQuoteView draws each quote as a coloured rule, a clickable
 * header and an optional excerpt. The excerpt is first shortened by capped, then set in curly
 * quotes and clamped to three lines, with its own expand toggle. A click on a header reports that
 * quote's position in the full list through onOpen. InlineTextControl supplies both toggles as
 * text buttons that show a focus ring.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import kotlin.math.min

/**
 * Renders the document passages an answer relied on.
 *
 * Only the first two quotes are shown until the reader asks for all of them.
 * Each excerpt is shown quoted, clamped to three lines, and expands in place
 * when requested.
 */
@Composable
fun PassageQuotes(
    quotes: List<PassageQuote>,
    showAllLabel: String,
    showFewerLabel: String,
    expandExcerptLabel: String,
    collapseExcerptLabel: String,
    onOpen: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing at all, not even the disclosure toggle.
    if (quotes.isEmpty()) return
    // Keyed on the list, so a list that differs from the last one starts collapsed again.
    var showAll by remember(quotes) { mutableStateOf(false) }
    // For example, five quotes collapsed gives 2, expanded gives 5, and a single quote gives 1
    // either way.
    val shown = if (showAll) quotes.size else min(quotes.size, INLINE_QUOTE_LIMIT)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        // take returns a prefix, so index is the quote's position in the full quotes list, which
        // is what onOpen receives.
        quotes.take(shown).forEachIndexed { index, quote ->
            PassageQuoteView(
                quote = quote,
                expandLabel = expandExcerptLabel,
                collapseLabel = collapseExcerptLabel,
                onOpen = { onOpen(index) },
            )
        }

        // The toggle appears only when something can be hidden. With exactly two quotes every
        // quote is already shown.
        if (quotes.size > INLINE_QUOTE_LIMIT) {
            val disclosureLabel = if (showAll) showFewerLabel else showAllLabel
            InlineTextControl(
                label = disclosureLabel,
                onClick = { showAll = !showAll },
            )
        }
    }
}

@Composable
private fun PassageQuoteView(
    quote: PassageQuote,
    expandLabel: String,
    collapseLabel: String,
    onOpen: () -> Unit,
) {
    val colors = DordatroTheme.colors
    // Keyed on the quote, so a different quote in this slot starts collapsed.
    var expanded by remember(quote) { mutableStateOf(false) }
    // The length check and the display below both use the capped text, which is at most 281
    // characters including the ellipsis.
    val excerpt = quote.excerpt?.let(::capped)
    // IntrinsicSize.Min lets the rule's fillMaxHeight match the height of the text column beside
    // it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(vertical = DordatroSpacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Drawn in every state; its colour marks whether an excerpt is available.
        Box(
            Modifier
                .fillMaxHeight()
                .width(DordatroSizes.passageRule)
                .clip(DordatroShapes.tick)
                .background(if (excerpt != null) colors.ink else colors.hairline),
        )
        Spacer(Modifier.width(DordatroSpacing.md))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        ) {
            PassageHeader(quote = quote, onOpen = onOpen)
            if (excerpt != null) {
                AppText(
                    text = excerpt.quoted(),
                    role = TextRole.Excerpt,
                    maxLines = if (expanded) Int.MAX_VALUE else EXCERPT_COLLAPSED_LINES,
                    selectable = true,
                )
                // The toggle depends on character count, not on how many lines the text wraps to.
                // For example, a capped excerpt of 251 characters gets a toggle, while one of 150
                // does not.
                if (excerpt.length > EXCERPT_CLIPPED_CHARACTERS) {
                    InlineTextControl(
                        label = if (expanded) collapseLabel else expandLabel,
                        onClick = { expanded = !expanded },
                    )
                }
            } else {
                // No excerpt: show the reason text, if there is one.
                quote.unavailableText?.let { AppText(it, role = TextRole.Caption, tone = ContentTone.Secondary) }
            }
        }
    }
}

@Composable
private fun PassageHeader(
    quote: PassageQuote,
    onOpen: () -> Unit,
) {
    val colors = DordatroTheme.colors
    // A single source feeds hoverable, clickable and both state collectors, so hover and focus are
    // read from the same interactions.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Because indication is null, the hover fill and focus ring drawn here are the only visual
    // feedback. mergeDescendants makes the pill, name and locator read as one button.
    Row(
        modifier = Modifier
            .heightIn(min = DordatroSizes.minHitTarget)
            .clip(DordatroShapes.control)
            .background(if (hovered) colors.hover else Color.Transparent)
            .then(if (focused) Modifier.focusRingBorder() else Modifier)
            .hoverable(interactionSource = interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClickLabel = quote.openLabel,
                onClick = onOpen,
            )
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(horizontal = DordatroSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CitationPill(quote.label, false)
        AppText(
            text = quote.documentName,
            role = TextRole.Caption,
            maxLines = 1,
        )
        LocatorLabel(quote.locator, tone = ContentTone.Secondary)
        // The separator is drawn only together with a non-null context, so it never dangles at the
        // end.
        quote.context?.let {
            AppText(PASSAGE_SEPARATOR, role = TextRole.Caption, tone = ContentTone.Secondary)
            AppText(it, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
        }
    }
}

@Composable
private fun InlineTextControl(
    label: String,
    onClick: () -> Unit,
) {
    // Unlike the header, this control tracks focus only and has no hover background.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier = Modifier
            .heightIn(min = DordatroSizes.minHitTarget)
            .clip(DordatroShapes.control)
            .then(if (focused) Modifier.focusRingBorder() else Modifier)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(horizontal = DordatroSpacing.xs),
        contentAlignment = Alignment.CenterStart,
    ) {
        AppText(label, role = TextRole.Caption, tone = ContentTone.Ink, maxLines = 1)
    }
}

// Cuts long text at a word boundary in its back half and marks the cut with an ellipsis.
private fun capped(text: String): String {
    // Text within the limit is returned unchanged, with no ellipsis.
    if (text.length <= EXCERPT_MAX_CHARACTERS) return text
    val clipped = text.substring(0, EXCERPT_MAX_CHARACTERS)
    // For example, 400 characters are clipped to 280. If the last space is at 250, which is over
    // 140, the result is 250 characters plus the ellipsis. If the last space is at 100, or there
    // is none (-1), the cut stays at 280.
    val boundary = clipped.lastIndexOf(' ').takeIf { it > EXCERPT_MAX_CHARACTERS / 2 }
        ?: EXCERPT_MAX_CHARACTERS
    return clipped.substring(0, boundary) + ELLIPSIS
}

private const val PASSAGE_SEPARATOR = "·"
private const val ELLIPSIS = "…"
/**
 * The number of quotes listed before the show-all toggle is needed.
 */
private const val INLINE_QUOTE_LIMIT = 2
private const val EXCERPT_COLLAPSED_LINES = 3
private const val EXCERPT_MAX_CHARACTERS = 280
/**
 * This is below the 280-character cap, so any excerpt that capped shortened qualifies for the
 * expand toggle.
 */
private const val EXCERPT_CLIPPED_CHARACTERS = 160

/** The text set in curly quotation marks, as a quoted excerpt reads. */
internal fun String.quoted(): String = "\u201c$this\u201d"
