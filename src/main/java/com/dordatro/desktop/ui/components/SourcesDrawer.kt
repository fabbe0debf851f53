/*
 * Provides the Compose pieces of a sources side panel: a pill that toggles it, the panel shell, a
 * card per cited source, a row per source state and a thin separator. The caller owns all state
 * and passes it down. It passes `open` and `selected` in and gets clicks back through callbacks.
 * SourcesDrawer places whatever the caller supplies in a scrolling body and tries once, on
 * entering composition, to move focus to its close button. Each composable keeps its own
 * remembered interaction source, focus requester or view requester, so nothing is shared between
 * them except the theme.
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Opacity of the ink outline while the pill is not showing a keyboard focus ring, so the resting
 * border stays lighter than the focus border.
 */
private const val SOURCES_BUTTON_BORDER_ALPHA = 0.45f

/**
 * The pill that toggles the sources drawer; filled with ink while the drawer is open.
 */
@Composable
fun SourcesPill(
    label: String,
    open: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    // The same source is passed to both hoverable and clickable, so hover and focus from either
    // modifier feed the two flows collected below.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = DordatroShapes.pill

    // Clip comes before background so the fill follows the pill shape. Padding comes last so the
    // whole padded area stays clickable. The focus ring appears only when the pill is focused and
    // keyboardInUse() also returns true; otherwise the hairline border is kept.
    Row(
        modifier = modifier
            .heightIn(min = DordatroSizes.minHitTarget)
            .clip(shape)
            .background(
                when {
                    // "Open" reads as filled ink with contrasting content.
                    open -> colors.ink
                    // The hover colour applies only while closed, because the open branch is
                    // checked first; an open, hovered pill stays ink.
                    hovered -> colors.hover
                    else -> colors.inkWash
                },
            )
            .border(
                width = if (focused && keyboardInUse()) DordatroSizes.focusRing else DordatroSizes.hairline,
                color = if (focused && keyboardInUse()) colors.ink else colors.ink.copy(alpha = SOURCES_BUTTON_BORDER_ALPHA),
                shape = shape,
            )
            .hoverable(interactionSource = interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        // The icon is decorative (null description), so screen readers announce only the label
        // text. When open, both icon and text switch to onInk to contrast with the ink fill.
        Icon(
            imageVector = DordatroIcon.Document.vector,
            contentDescription = null,
            modifier = Modifier.size(DordatroSizes.iconSizeSmall),
            tint = if (open) colors.onInk else colors.ink,
        )
        Text(
            text = label,
            color = if (open) colors.onInk else colors.ink,
            maxLines = 1,
            style = DordatroTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * The sources drawer surface: a pane titled [title] that focuses its close button
 * when shown, with a header carrying an optional trailing [countLabel] and a
 * scrollable body.
 */
@Composable
fun SourcesDrawer(
    title: String,
    onClose: () -> Unit,
    closeLabel: String,
    modifier: Modifier = Modifier,
    countLabel: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DordatroTheme.colors
    // The requester is attached to the close button through focusRequester below. It must be
    // attached there before requestFocus can move focus.
    val closeFocus = remember { FocusRequester() }

    // Keyed on Unit, this runs once each time the drawer enters composition, not on
    // recompositions. It runs after composition, so the close button's requester is normally
    // attached by then. runCatching drops any exception from requestFocus, so a failed focus
    // request does not break showing the drawer.
    LaunchedEffect(Unit) {
        // Focus the close button when the drawer opens.
        runCatching { closeFocus.requestFocus() }
    }

    // The drawer has a fixed width and full height. paneTitle lets accessibility services announce
    // the pane by its title when it appears.
    Column(
        modifier = modifier
            .width(DordatroSizes.chatDrawer)
            .fillMaxHeight()
            .background(colors.surfaceRaised)
            .semantics { paneTitle = title },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DordatroSizes.chatTopBar)
                .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            // weight(1f) gives the title all width left after the count and the close button, so
            // those keep their natural size at the end of the header.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
                color = colors.content,
                maxLines = 1,
                style = DordatroTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
            )
            // With a null count nothing is emitted, so no empty slot or spacing is left in the
            // header.
            if (countLabel != null) {
                AppText(countLabel, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
            }
            AppIconButton(
                icon = DordatroIcon.Close,
                contentDescription = closeLabel,
                onClick = onClose,
                modifier = Modifier.focusRequester(closeFocus),
            )
        }
        HorizontalDivider(color = colors.hairline)

        // weight(1f) gives the body the height left after the header and divider. verticalScroll
        // is applied before padding, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DordatroSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            // Content runs in ColumnScope, so callers may use weight or align on their items.
            // Items are spaced by the sm gap.
            content()
        }
    }
}

/**
 * One source card, labelled by [number] like the matching inline citation. Shows the
 * quoted [excerpt] when present, otherwise [unavailableText] if given.
 */
@Composable
fun DrawerSourceCard(
    number: String,
    documentName: String,
    locator: String,
    modifier: Modifier = Modifier,
    excerpt: String? = null,
    unavailableText: String? = null,
    dateLabel: String? = null,
    selected: Boolean = false,
    openLabel: String? = null,
    onOpen: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Attached to the card below; bringIntoView asks scrollable parents, such as the drawer body,
    // to scroll this card into sight.
    val inView = remember { BringIntoViewRequester() }

    // The effect restarts whenever selected changes, but only a change to true scrolls;
    // deselecting does nothing.
    LaunchedEffect(selected) {
        // Bring the selected card into view.
        if (selected) inView.bringIntoView()
    }

    // Hover colour is suppressed while selected. For example, selected=true and hovered=true gives
    // surfaceCard with a thick ink border. hoverable is applied in every case, so hover tint shows
    // even on cards without onClick.
    val cardModifier = modifier
        .fillMaxWidth()
        .bringIntoViewRequester(inView)
        .clip(DordatroShapes.card)
        .background(if (hovered && !selected) colors.hover else colors.surfaceCard)
        .border(
            width = if (selected) DordatroSizes.focusRing else DordatroSizes.hairline,
            color = if (selected) colors.ink else colors.hairline,
            shape = DordatroShapes.card,
        )
        .hoverable(interactionSource = interaction)
        .then(
            if (onClick != null) {
                // Only when onClick is given does the card become a clickable button with a hand
                // cursor.
                Modifier
                    .handCursor()
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
            } else {
                // Without onClick the card adds no click handling and no hand cursor.
                Modifier
            },
        )
        .padding(DordatroSpacing.md)

    Column(
        modifier = cardModifier,
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            // The citation pill mirrors the card's selected state.
            CitationPill(label = citationDisplayLabel(number), selected = selected)
            // Long document names are cut to one line with an ellipsis.
            Text(
                text = documentName,
                color = colors.content,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = DordatroTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // The locator is always shown, in the secondary tone.
        LocatorLabel(text = locator, tone = ContentTone.Secondary)
        if (dateLabel != null) {
            AppText(dateLabel, role = TextRole.Caption, tone = ContentTone.Secondary)
        }
        // The excerpt takes priority over unavailableText; if both are null, no body text appears.
        // The excerpt is selectable so it can be copied.
        if (excerpt != null) {
            // The excerpt is shown quoted.
            AppText(
                text = excerpt.quoted(),
                role = TextRole.Excerpt,
                selectable = true,
            )
        } else if (unavailableText != null) {
            AppText(
                text = unavailableText,
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
        // Only shown when there is a callback that opens the source.
        if (openLabel != null && onOpen != null) {
            // Both a label and a callback are required; if either is missing, the button is
            // hidden.
            AppButton(
                text = openLabel,
                onClick = onOpen,
                style = ButtonStyle.Quiet,
                leadingIcon = DordatroIcon.ChevronRight,
            )
        }
    }
}

/**
 * One source row with its state; [unreadable] shows a warning icon and the error tone.
 */
@Composable
fun SourceStateRow(
    name: String,
    state: String,
    modifier: Modifier = Modifier,
    unreadable: Boolean = false,
) {
    val colors = DordatroTheme.colors
    // Each row is at least the minimum hit-target height, so rows stay evenly sized even with
    // short text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = DordatroSizes.minHitTarget)
            .padding(horizontal = DordatroSpacing.xs, vertical = DordatroSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        // The leading marker is a red warning icon for unreadable sources and a neutral
        // hairline-coloured dot otherwise.
        if (unreadable) {
            Icon(
                imageVector = DordatroIcon.Warning.vector,
                contentDescription = null,
                modifier = Modifier.size(DordatroSizes.iconSizeSmall),
                tint = colors.signalError,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(DordatroSizes.coverageKeyDot)
                    .clip(DordatroShapes.pill)
                    .background(colors.hairline),
            )
        }
        // The name takes the remaining width, so the state caption stays at the row's end.
        // Unreadable names are raised to the primary tone to draw attention.
        AppText(
            text = name,
            role = TextRole.Body,
            tone = if (unreadable) ContentTone.Primary else ContentTone.Secondary,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // The state text turns to the error tone only for unreadable sources.
        AppText(
            text = state,
            role = TextRole.Caption,
            tone = if (unreadable) ContentTone.Error else ContentTone.Secondary,
            maxLines = 1,
        )
    }
}

/** A hairline separator for the drawer. */
@Composable
fun DrawerRule(modifier: Modifier = Modifier) {
    // Top padding comes before height and background, so the gap above stays transparent and only
    // the hairline-thick strip is filled.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = DordatroSpacing.xs)
            .height(DordatroSizes.hairline)
            .background(DordatroTheme.colors.hairline),
    )
}
