package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

// Fixed card height, so cards in one grid row line up whatever their content.
private val CARD_HEIGHT = 140.dp

// Height of the bottom slot shared by the last line and the action row.
private val SLOT_HEIGHT = 30.dp

// Gap above the bottom slot.
private val SLOT_GAP = 7.dp

// Shadow elevation while the card is hovered or focused.
private val LIFT = 10.dp

/**
 * Used for both the ambient and the spot shadow.
 */
private const val SHADOW_ALPHA = 0.18f

// Hover timing; reduced motion makes every transition instant.
private fun <T> brainCardSpec(still: Boolean, millis: Int) =
    tween<T>(if (still) 0 else millis, easing = DordatroMotion.settle)

/** A Brain as a card: a glyph tile, the Brain's name, an optional detail line and, at the
 *  bottom, the last conversation line, which cross-fades to the actions on hover or focus.
 *  [openLabel] is what a screen reader calls the card; it defaults to [name]. [menu], if
 *  present, feeds the context menu and is also offered as the card's custom accessibility
 *  actions, after [actions]. */
@Composable
fun BrainCard(
    name: String,
    icon: ImageVector,
    detail: String?,
    /** The Brain's most recent conversation line, shown on one line. */
    lastLine: String,
    onOpen: () -> Unit,
    actions: List<BrainCardAction>,
    modifier: Modifier = Modifier,
    /** A substring of [detail] painted in the error colour; if it isn't found, [detail] shows
     *  unstyled. */
    detailMark: String? = null,
    /** Shown as a pill beside the last line when set. */
    pinnedLabel: String? = null,
    /** A faint note shown after the action buttons. */
    hint: String? = null,
    openLabel: String = name,
    menu: (() -> List<MenuItem>)? = null,
) {
    val colors = DordatroTheme.colors
    // When set, every transition below runs in zero milliseconds.
    val still = LocalReduceMotion.current

    // Shared by hoverable and clickable, so hover state is read from a single source.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // A focused card reads exactly like a hovered one, so the actions show on keyboard focus
    // as well as on pointer hover.
    var focusWithin by remember { mutableStateOf(false) }
    // Set only by the key handler and cleared only by AppMenu's dismiss callback.
    var menuOpen by remember { mutableStateOf(false) }
    // Every animation below keys off this one flag, so hover and focus always look the same.
    val reached = hovered || focusWithin

    // The hairline edge warms to gold when the card is reached.
    val edge by animateColorAsState(
        if (reached) colors.goldLine else colors.rule,
        brainCardSpec(still, 260),
        label = "edge",
    )
    // The glyph tile inverts: ink when reached, wash at rest.
    val tile by animateColorAsState(
        if (reached) colors.ink else colors.inkWash,
        brainCardSpec(still, 260),
        label = "tile",
    )
    val tileInk by animateColorAsState(
        if (reached) colors.onInk else colors.ink,
        brainCardSpec(still, 260),
        label = "tileInk",
    )

    // The whole card rises on hover.
    val lift by animateDpAsState(
        if (reached) LIFT else 0.dp,
        brainCardSpec(still, 260),
        label = "lift",
    )
    // The action row fades a little faster than the other transitions, 226ms against 260ms.
    val actionsAlpha by animateFloatAsState(
        if (reached) 1f else 0f,
        brainCardSpec(still, 226),
        label = "actsAlpha",
    )
    val goAlpha by animateFloatAsState(
        if (reached) 1f else 0f,
        brainCardSpec(still, 260),
        label = "go",
    )

    // One shape for shadow, clip and border, so the three edges line up.
    val shape = RoundedCornerShape(18.dp)
    // Kept as a lambda so it can be shown alone or wrapped in ContextMenuArea without repeating
    // the layout.
    val card: @Composable () -> Unit = {
        Column(
            modifier
                .fillMaxWidth()
                .height(CARD_HEIGHT)
                .onFocusChanged { focusWithin = it.hasFocus }
                // The card rises clear of the canvas — only while you are on it.
                .shadow(
                    lift,
                    shape,
                    ambientColor = Color.Black.copy(SHADOW_ALPHA),
                    spotColor = Color.Black.copy(SHADOW_ALPHA),
                )
                .clip(shape)
                .background(colors.surfaceCard)
                .border(1.dp, edge, shape)
                .hoverable(interactionSource = interaction)
                .handCursor()
                // No ripple; the lift is the only feedback.
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = onOpen,
                )
                // Opens the menu from the keyboard (Menu key or Shift+F10).
                .onKeyEvent { event ->
                    val opens = menu != null && event.type == KeyEventType.KeyDown &&
                        (event.key == Key.Menu || (event.isShiftPressed && event.key == Key.F10))
                    if (opens) menuOpen = true
                    // The event is consumed only when it opens the menu; any other key passes on
                    // to later handlers, such as the clickable's.
                    opens
                }
                // Screen readers hear [openLabel]; the actions and menu items are offered as
                // custom actions.
                .semantics {
                    contentDescription = openLabel
                    // Actions come first, then menu items, and duplicate labels are kept. The menu
                    // lambda is called again each time these semantics are built.
                    val ways = (actions.map { it.label to it.onClick } +
                        menu?.invoke().orEmpty().map { it.label to it.onClick })
                    // Returning true reports every custom action as handled.
                    customActions = ways.map { (label, run) ->
                        CustomAccessibilityAction(label) { run(); true }
                    }
                }
                .padding(horizontal = 21.dp, vertical = 17.dp),
        ) {
            // Title row, with the "go" arrow overlaid at its end.
            Box(contentAlignment = Alignment.CenterEnd) {
                // The arrow is overlaid on the row, not given space in it, so the name's width
                // ignores it.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(tile),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = tileInk,
                        )
                    }

                    // One line, ellipsized, so a long name never reflows the card.
                    Text(
                        name,
                        Modifier.weight(1f),
                        color = colors.content,
                        style = DordatroTheme.type.cardTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The "go" arrow fades in when reached and slides in from 4dp to the left. It has
                // no description: the card's own label already names the destination.
                Box(
                    Modifier
                        .size(28.dp)
                        .graphicsLayer {
                            alpha = goAlpha
                            // The offset runs from −4dp at goAlpha 0 to 0 at goAlpha 1; halfway,
                            // it sits 2dp to the left.
                            translationX = (1f - goAlpha) * -4.dp.toPx()
                        }
                        .clip(RoundedCornerShape(50))
                        .background(colors.surfaceCard)
                        .background(colors.inkWash),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        DordatroGlyphs.arrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.ink,
                    )
                }
            }

            // Takes the spare height of the fixed-height card, pushing the detail and the slot to
            // the bottom.
            Spacer(Modifier.weight(1f))

            detail?.let {
                Text(
                    buildAnnotatedString {
                        // Only the first occurrence of detailMark is painted; later ones stay
                        // plain.
                        val at = detailMark?.let { m -> it.indexOf(m) } ?: -1
                        if (detailMark == null || at < 0) {
                            append(it)
                        } else {
                            // Text before the mark, the mark in the error colour, then the rest,
                            // so the full detail text is always shown once.
                            append(it.substring(0, at))
                            withStyle(SpanStyle(color = colors.signalError)) { append(detailMark) }
                            append(it.substring(at + detailMark.length))
                        }
                    },
                    color = colors.contentSecondary,
                    style = DordatroTheme.type.meta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // One slot holds both the last line and the action row; they cross-fade, so the
            // card's height never changes.
            Box(
                Modifier
                    .padding(top = SLOT_GAP)
                    .height(SLOT_HEIGHT)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Both rows are always laid out in the slot and only their alpha changes, so which
                // one shows never affects layout.
                Row(
                    Modifier.fillMaxSize().graphicsLayer { alpha = 1f - actionsAlpha },
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        DordatroGlyphs.chat,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.contentFaint,
                    )
                    // Weighted so the pill keeps its own width and the line ellipsizes instead.
                    Text(
                        lastLine,
                        Modifier.weight(1f),
                        color = colors.contentFaint,
                        style = DordatroTheme.type.meta,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A pinned card says so beside the last line, never instead of it.
                    pinnedLabel?.let { PinnedPill(it) }
                }
                Row(
                    Modifier.fillMaxSize().graphicsLayer { alpha = actionsAlpha },
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Buttons keep the order of actions; primary only picks the style.
                    actions.forEach { action ->
                        PageButton(
                            action.label,
                            action.onClick,
                            Modifier,
                            if (action.primary) {
                                PageButtonStyle.Primary
                            } else {
                                PageButtonStyle.Secondary
                            },
                            true,
                            action.icon,
                        )
                    }
                    // The hint follows the buttons in the same row, so it shows and hides with
                    // them.
                    hint?.let {
                        Text(
                            it,
                            color = colors.contentFaint,
                            style = DordatroTheme.type.meta,
                        )
                    }
                }
            }
        }
    }

    // With a menu, the card also gets a right-click menu and a keyboard-opened AppMenu.
    Box {
        when (menu) {
            null -> card()
            else -> {
                ContextMenuArea(menu) { card() }
                // menu() runs on each composition here, so the items reflect the current state.
                AppMenu(menuOpen, { menuOpen = false }, menu())
            }
        }
    }
}

/** A small pill with a pin glyph and [label], marking a pinned card. */
@Composable
fun PinnedPill(label: String, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    // At 24dp the pill fits inside the 30dp bottom slot.
    Row(
        modifier
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surfaceRaised)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            DordatroGlyphs.pushPin,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.contentSecondary,
        )
        Text(
            label,
            color = colors.contentSecondary,
            style = DordatroTheme.type.meta,
            maxLines = 1,
        )
    }
}

/** A Brain's card actions: Ask unless the Brain is [empty], and Add Files when it is [addable],
 *  as the primary action on an empty Brain. */
internal fun <Id> brainCardActions(
    id: Id,
    empty: Boolean,
    addable: Boolean,
    onAsk: (Id) -> Unit,
    onAddFiles: (Id) -> Unit,
): List<BrainCardAction> = buildList {
    // Cases: a non-empty Brain that is addable gets Ask as primary and Add Files as secondary. An
    // empty addable one gets only Add Files, as primary. An empty one that isn't addable gets no
    // actions.
    if (!empty) add(BrainCardAction("Ask", DordatroGlyphs.chat, primary = true) { onAsk(id) })
    if (addable) add(
        BrainCardAction("Add Files", DordatroGlyphs.upload, primary = empty) { onAddFiles(id) },
    )
}

// The grid fits as many cards of at least this width as it can, between two and three columns.
private val CARD_MIN_WIDTH = 300.dp
/**
 * Counted in the column formula and used as the actual spacing, so the two agree.
 */
private val GRID_GAP = 20.dp

/** The column count for a grid this wide — the same count [CardGrid] lays out, never fewer than
 *  two or more than three. */
internal fun cardColumns(width: Dp): Int =
    ((width + GRID_GAP) / (CARD_MIN_WIDTH + GRID_GAP))
        .toInt()
        .coerceIn(MIN_COLUMNS, MAX_COLUMNS)

/**
 * The floor of two beats the formula: at 600dp it gives (600 + 20) / 320 = 1, raised to 2, so each
 * cell is then (600 − 20) / 2 = 290dp, under CARD_MIN_WIDTH. At 940dp it gives exactly 3.
 */
private const val MIN_COLUMNS = 2
private const val MAX_COLUMNS = 3

/** Lays [items] out in rows of equal-width cells, as many columns as [cardColumns] gives for the
 *  available width.
 *
 *  [maxRows], when set, limits how many of [items] are laid out at all; the rest are not built. */
@Composable
fun <T> CardGrid(
    items: List<T>,
    /** Rows to lay out at most; null lays out every item. */
    maxRows: Int? = null,
    card: @Composable (T) -> Unit,
) = BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Recomputed whenever the available width changes.
    val columns = cardColumns(maxWidth)
    // With columns = 3 and maxRows = 2, only the first six items are built. A maxRows of zero
    // builds nothing, and a negative one makes take throw.
    val visible = if (maxRows == null) items else items.take(columns * maxRows)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GRID_GAP)) {
        // columns is at least two, so chunked always gets a valid size; only the last chunk can be
        // short, e.g. seven items in three columns give rows of 3, 3 and 1.
        visible.chunked(columns).forEach { cells ->
            // Top-aligned: cards keep their own height instead of stretching to the row.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GRID_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                // Every cell and filler spacer weighs the same, so a row of 1 plus two spacers
                // keeps its card at a third of the width.
                cells.forEach { Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { card(it) } }
                // A short row still lands its cards at the shared width.
                repeat(columns - cells.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
