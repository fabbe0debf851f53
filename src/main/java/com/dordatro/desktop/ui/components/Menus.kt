package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import com.dordatro.desktop.ui.design.DordatroSizes
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import com.dordatro.desktop.ui.design.DordatroIcon
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.design.DordatroTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.height
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.focusable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.dordatro.desktop.ui.design.DordatroColors
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.LocalReduceMotion

// ── Menu geometry ─────────────────────────────────────────────────────────────
private val MENU_CORNER = 14.dp
private val MENU_PADDING = 6.dp
private val MENU_MIN_WIDTH = 180.dp
private val MENU_MAX_WIDTH = 340.dp
val MENU_GAP = 4.dp          // sits just under the button
val MENU_MARGIN = 8.dp       // keep clear of the window edge
// Room kept free around the card inside the popup window, so its soft shadow fades
// toward transparent instead of being cut off at the window edge.
private val MENU_SHADOW_ROOM = 16.dp

private val ROW_HEIGHT = 32.dp
private val ROW_HEIGHT_TWO_LINES = 44.dp
private val ROW_CORNER = 9.dp
private val ROW_PADDING = 10.dp
private val ROW_ICON = 15.dp
private val TILE = 28.dp
private val TILE_CORNER = 8.dp
private val FOOT_HEIGHT = 30.dp

// The "rise & fade" open motion: a short fade, and a small lift up into place
private val OPEN_RISE = 4.dp
private const val OPEN_MILLIS = 180
private const val FADE_ONLY_MILLIS = 120  // when reduced motion asks for fade/none

// Disabled rows fade to a lower alpha, like everything else that can't be used
private const val DISABLED_ALPHA = 0.42f

// Menu shadow colour (ARGB)
private const val MENU_SHADOW = 0x29000000

// ── Pull down: AppButton + dropdown ───────────────────────────────────────────

/**
 * A "Pull Down menu": an [AppButton] labelled with a trailing "▾" and an [AppMenu] hung
 * beneath it that opens when the button is clicked.
 */
@Composable
fun PullDownButton(
    label: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    style: ButtonStyle? = ButtonStyle.Secondary,
    enabled: Boolean = true,
) {
    // Open state lives only in this composition: it starts closed and is forgotten if the button
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // Clicking only ever opens the menu. A click while it is already open sets true again
        // rather than toggling, so closing depends on the dismiss callback below.
        AppButton(
            text = "$label ▾",
            onClick = { expanded = true },
            style = style ?: ButtonStyle.Secondary,
            enabled = enabled,
        )
        // The dismiss callback is the only path that sets expanded back to false. The menu shares
        // this Box with the button it hangs from.
        AppMenu(expanded, { expanded = false }, items)
    }
}

/**
 * Menu rows, each with an optional leading divider and section label, followed by
 * the footer items laid out as equal-width buttons in one row.
 */
@Composable
private fun MenuBody(
    items: List<MenuItem>,
    footer: List<MenuItem>,
    active: Int,
    onActive: (Int) -> Unit,
    pick: (MenuItem) -> Unit,
) {
    // The first row never gets a divider, so no line is drawn along the card's top edge.
    items.forEachIndexed { i, item ->
        if (item.leadingDivider && i > 0) MenuDivider()
        item.section?.let { MenuSection(it) }
        // On hover exit, active is cleared only if it still points at this row, so a newer hover
        // on another row is not undone.
        MenuRow(
            item = item,
            active = active == i,
            onHover = { if (it) onActive(i) else if (active == i) onActive(-1) },
            onClick = { pick(item) },
        )
    }

    if (footer.isNotEmpty()) {
        MenuDivider()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            footer.forEach { item ->
                MenuFootButton(item = item, modifier = Modifier.weight(1f)) { pick(item) }
            }
        }
    }
}

/* ── Keyboard driving ────────────────────────────────────────────────── */

/**
 * Given the current [active] row index and the ↑/↓ key pressed, returns the
 * next enabled row index (wrapping at the ends, or -1 when no row is enabled),
 * or `null` for any other key.
 *
 * @param enabledRows indices of rows that are currently selectable.
 */
fun menuStep(key: Key, active: Int, enabledRows: List<Int>): Int? = when (key) {
    // This assumes enabledRows is in ascending order. With [0, 2, 5], Down from 5 wraps to 0, and
    // Down from -1 gives 0. An empty list gives -1.
    Key.DirectionDown -> enabledRows.firstOrNull { it > active } ?: enabledRows.firstOrNull() ?: -1
    // With nothing active (-1), every row passes the test, so Up lands on the last enabled row.
    // With enabledRows [0, 2, 5] and active 2, Up gives 0. With active 0, Up wraps to 5.
    Key.DirectionUp   -> enabledRows.lastOrNull { it < active || active < 0 } ?: enabledRows.lastOrNull() ?: -1
    else              -> null
}

/**
 * Card chrome: drop shadow, rounded clip, paper background and hairline border.
 * The width stays between [MENU_MIN_WIDTH] and [MENU_MAX_WIDTH] and otherwise
 * follows the intrinsic maximum width of the content.
 */
private fun Modifier.menuCard(paper: Color, ink: Color): Modifier {
    val shadow = Color(0x29_000000)
    // The shadow is applied before the clip, so the clip does not cut it off.
    return this
        .cssShadow(shadow, 10.dp, 28.dp, (-4).dp, MENU_CORNER)
        .clip(RoundedCornerShape(MENU_CORNER))
        .background(paper)
        .border(DordatroSizes.hairline, ink, RoundedCornerShape(MENU_CORNER))
        .widthIn(min = MENU_MIN_WIDTH, max = MENU_MAX_WIDTH)
        .width(IntrinsicSize.Max)
}

// A row button that opens a menu of items.
@Composable
fun RowMenuButton(
    label: String,
    visible: Boolean,
    items: () -> List<MenuItem>,
    modifier: Modifier = Modifier,
) {
    // Open state is kept here so the button and its menu stay composed while open, even if
    // visible turns false.
    var expanded by remember { mutableStateOf(false) }
    // While hidden, a spacer as tall as the button keeps its place in the layout,
    // so revealing the button doesn't shift the row.
    if (!visible && !expanded) {
        Spacer(Modifier.size(DordatroSizes.controlHeight))
    } else {
        Box(modifier) {
            AppIconButton(DordatroIcon.More, label, { expanded = true })
            // Items are built only while the button is shown, not behind the spacer.
            AppMenu(expanded, { expanded = false }, items())
        }
    }
}

@Composable
fun MoreMenuButton(label: String, items: List<MenuItem>, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Open state is remembered per composition, so the menu starts closed and resets when this
    // button leaves composition.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // Clicking only opens; closing happens through onDismiss.
        AppIconButton(DordatroIcon.More, label, { expanded.value = true }, compact = compact)
        AppMenu(expanded = expanded.value, onDismiss = { expanded.value = false }, items = items)
    }
}

@Composable
fun AppMenu(expanded: Boolean, onDismiss: () -> Unit, items: List<MenuItem>, footer: List<MenuItem>? = emptyList()) {
    // MenuPopup is composed only while expanded.
    if (expanded) {
        MenuPopup(null, onDismiss, items, footer)
    }
}

// One selectable menu entry with hover tracking, a highlight background, a leading item,
// labels, an optional shortcut hint and a check mark.
@Composable
private fun MenuRow(
    item: MenuItem,
    active: Boolean,
    onHover: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    val colors = DordatroTheme.colors
    // One source feeds both hoverable and clickable, so the hover state read here comes from the
    // same interactions the click uses.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Reports every hover change to the caller, including the initial false on first composition,
    // so the caller can decide which row is active.
    LaunchedEffect(hovered) { onHover(hovered) }

    // snap() switches the highlight at once instead of fading it. A disabled row is never
    // highlighted, even when active.
    val paper by
        animateColorAsState(
            if (active && item.enabled) colors.hover else Color.Transparent,
            animationSpec = snap(),
        )

    // Hover tracking is switched off along with the row, so a disabled item never reports hover.
    // With indication null, the paper background is the only hover or press feedback.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = if (item.subtitle != null) ROW_HEIGHT_TWO_LINES else ROW_HEIGHT)
                .clip(RoundedCornerShape(ROW_CORNER))
                .background(paper)
                .hoverable(source, enabled = item.enabled)
                .handCursor()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = item.enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { selected = item.checked }
                .alpha(if (item.enabled) 1f else DISABLED_ALPHA)
                .padding(horizontal = ROW_PADDING, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MenuLeading(item)

        // Weight 1 gives the labels all leftover width, which pushes the shortcut hint and check
        // mark to the end.
        MenuLabels(item, Modifier.weight(1f))

        item.shortcutHint?.let {
            Text(text = it, color = colors.contentFaint, style = DordatroTheme.type.caption)
        }

        if (item.checked) {
            // No content description here, because the checked state is exposed through the row's
            // selected semantics.
            Icon(
                DordatroIcon.Check.vector,
                null,
                modifier = Modifier.size(ROW_ICON),
                tint = colors.ink,
            )
        }
    }
}

/** The leading tile or icon of a menu row; nothing when the item has neither. */
@Composable
private fun MenuLeading(item: MenuItem) {
    val colors = DordatroTheme.colors
    val tile = item.tile
    val icon = item.icon
    when {
        // A tile takes precedence over an icon, so an item carrying both shows only its tile.
        tile != null -> MenuTile(tile)
        icon != null -> Icon(
            imageVector = icon.vector,
            contentDescription = null,
            // A neutral (content-secondary) glyph by default;
            // a destructive entry reads in the error accent.
            tint = if (item.destructive) colors.signalError else colors.contentSecondary,
            modifier = Modifier.size(ROW_ICON),
        )
    }
}

/** The label + optional subtitle column. */
@Composable
private fun MenuLabels(item: MenuItem, modifier: Modifier) {
    val colors = DordatroTheme.colors
    Column(modifier = modifier) {
        // The label goes to medium weight only when a subtitle follows, which sets it apart from
        // the caption line; a lone label stays normal weight.
        Text(
            item.label,
            style = DordatroTheme.type.body.copy(
                fontWeight = if (item.subtitle != null) androidx.compose.ui.text.font.FontWeight.Medium else androidx.compose.ui.text.font.FontWeight.Normal,
            ),
            color = if (item.destructive) colors.signalError else colors.content,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The second line is composed only when a subtitle is non-null, so rows without one stay a
        // single line high.
        item.subtitle?.let {
            Text(
                it,
                style = DordatroTheme.type.caption.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Normal),
                color = colors.contentSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The compact tile glyph — a rounded ink-wash box. */
@Composable
private fun MenuTile(text: String) {
    val colors = DordatroTheme.colors
    // Clip comes before background so the ink wash fills only the rounded shape; the other order
    // would paint square corners.
    Box(
        modifier = Modifier
            .size(TILE)
            .clip(RoundedCornerShape(TILE_CORNER))
            .background(colors.inkWash),
        contentAlignment = Alignment.Center,
    ) {
        // A single line with the default clipping overflow, so text wider than the tile is cut off
        // rather than ellipsized.
        Text(
            text,
            style = DordatroTheme.type.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
            color = colors.ink,
            maxLines = 1,
        )
    }
}

/// A small all-caps section label.
@Composable
private fun MenuSection(label: String) {
    Text(
        text = label.uppercase(),
        modifier = Modifier.padding(start = ROW_PADDING, top = 6.dp, end = ROW_PADDING, bottom = 4.dp),
        style = DordatroTheme.type.sectionLabel,
        color = DordatroTheme.colors.contentFaint,
    )
}

@Composable
private fun MenuDivider() {
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .fillMaxWidth()
            .height(DordatroSizes.hairline)
            .background(DordatroTheme.colors.hairline),
    )
}

/// A bordered foot button showing a menu item's icon and label.
@Composable
private fun MenuFootButton(item: MenuItem, modifier: Modifier, onClick: () -> Unit) {
    val colors = DordatroTheme.colors
    // Remembered so the same source survives recomposition. A new one each time would drop the
    // hover state it tracks.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // snap() makes the hover colour switch at once instead of fading. A disabled item always keeps
    // the card colour, even while hovered.
    val paper by animateColorAsState(
        if (hovered && item.enabled) colors.hover else colors.surfaceCard,
        animationSpec = snap(),
    )
    // clip comes before background so the hover colour stays inside the rounded corners. alpha
    // comes after clickable, so a disabled button is dimmed, border included. padding comes last,
    // so the whole height and width stays clickable. indication is null, so the paper colour is
    // the only hover and press feedback.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        modifier = modifier
            .height(FOOT_HEIGHT)
            .clip(RoundedCornerShape(ROW_CORNER))
            .border(DordatroSizes.hairline, colors.hairline, RoundedCornerShape(ROW_CORNER))
            .background(paper)
            .hoverable(interaction, enabled = item.enabled)
            .handCursor(item.enabled)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = item.enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .alpha(if (item.enabled) 1f else DISABLED_ALPHA)
            .padding(horizontal = 8.dp),
    ) {
        // The icon is optional. Without it, spacedBy still centres the label alone.
        if (item.icon != null) {
            Icon(
                item.icon.vector,
                contentDescription = null,
                modifier = Modifier.size(ROW_ICON),
                tint = colors.contentSecondary,
            )
        }
        // One line only, so a long label cannot grow the button past FOOT_HEIGHT.
        Text(item.label, color = colors.content, maxLines = 1, style = DordatroTheme.type.body)
    }
}

/**
 * The menu card in its own popup window, hung below the trigger or at [offset] within it, kept
 * inside the window by [MenuPosition]. It fades (and, unless motion is reduced, rises) into place,
 * takes key focus, and closes through [onDismiss].
 */
@Composable
fun MenuPopup(
    offset: IntOffset?,
    onDismiss: () -> Unit,
    items: List<MenuItem>,
    footer: List<MenuItem>? = emptyList(),
) {
    val colors = DordatroTheme.colors
    val density = LocalDensity.current
    val position = remember(offset, density) {
        with(density) {
            MenuPosition(offset, MENU_GAP.roundToPx(), MENU_MARGIN.roundToPx(), MENU_SHADOW_ROOM.roundToPx())
        }
    }
    val reduceMotion = LocalReduceMotion.current
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        shown.animateTo(1f, tween(if (reduceMotion) FADE_ONLY_MILLIS else OPEN_MILLIS, easing = DordatroMotion.settle))
    }
    val focus = remember { FocusRequester() }
    val active = remember { mutableIntStateOf(-1) }
    val enabledRows = items.filter { it.enabled }
    val pick: (MenuItem) -> Unit = { item -> if (item.enabled) menuPopupItemClick(onDismiss, item) }
    Popup(
        popupPositionProvider = position,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        menuPopupContent(shown, reduceMotion, colors, onDismiss, items, pick, enabledRows, focus, active, footer)
    }
}

private fun menuPopupItemClick(
    onDismiss: () -> Unit,
    item: MenuItem,
) {
    // The popup is dismissed before the item's action runs.
    onDismiss()
    item.onClick()
}

/**
 * Content of the menu popup: fades in (and rises, unless motion is reduced), takes key
 * focus when it opens and lays out the menu body.
 */
@Composable
private fun menuPopupContent(
    shown: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    colors: DordatroColors,
    onDismiss: () -> Unit,
    items: List<MenuItem>,
    pick: (MenuItem) -> Unit,
    enabledRows: List<MenuItem>,
    focus: FocusRequester,
    active: MutableIntState,
    footer: List<MenuItem>?,
) {
    LaunchedEffect(Unit) { menuFocusOnOpen(focus) }

    Column(
        Modifier
            .padding(MENU_SHADOW_ROOM)
            .graphicsLayer {
                alpha = shown.value
                if (!reduceMotion) {
                    // A shown value of 0.5 puts the panel 2dp below its place.
                    translationY = (1f - shown.value) * OPEN_RISE.toPx()
                }
            }.menuCard(colors.surfaceCard, colors.hairline).padding(MENU_PADDING)
            .onPreviewKeyEvent(
                menuPopupKeyHandler(onDismiss, items, pick, enabledRows, active),
            ).focusRequester(focus)
            .focusable(),
    ) {
        MenuBody(items, footer.orEmpty(), active.intValue, { active.intValue = it }, pick)
    }
}

private fun menuBodyHover(
    onActive: (Int) -> Unit,
    index: Int,
    active: Int,
    hovered: Boolean,
) {
    if (hovered) {
        onActive(index)
    } else if (active == index) {
        // A row's exit clears the highlight only while that row holds it, so the next row's entry
        // is not undone.
        onActive(-1)
    }
}

private fun SemanticsPropertyReceiver.menuRowSemantics(item: MenuItem) {
    // Checked items are announced as selected.
    selected = item.checked
}

private fun menuFocusOnOpen(focus: FocusRequester) {
    // requestFocus throws when the requester is not yet attached; then the menu opens without key
    // focus.
    runCatching { focus.requestFocus() }
}

private fun menuPopupKeyHandler(
    onDismiss: () -> Unit,
    items: List<MenuItem>,
    pick: (MenuItem) -> Unit,
    enabledRows: List<MenuItem>,
    active: MutableIntState,
): (KeyEvent) -> Boolean =
    { event ->
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.Escape -> {
                    onDismiss()
                    true
                }

                Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                    // With no active row (-1), nothing is picked, but the key is still consumed.
                    active.intValue.let { picked -> items.getOrNull(picked)?.let(pick) }
                    true
                }

                Key.DirectionDown -> {
                    // Move to the next enabled row, wrapping to the first.
                    if (enabledRows.isNotEmpty()) {
                        // With no active row, or an active row that is disabled, the search gives
                        // -1, so the step lands on the first enabled row. With 3 enabled rows and
                        // row 2 active, (2 + 1) % 3 = 0 wraps to the first.
                        val row = enabledRows.indexOf(items.getOrNull(active.intValue))
                        active.intValue = items.indexOf(enabledRows[(row + 1) % enabledRows.size])
                    }
                    true
                }

                Key.DirectionUp -> {
                    // Move to the previous enabled row, wrapping to the last.
                    if (enabledRows.isNotEmpty()) {
                        val row = enabledRows.indexOf(items.getOrNull(active.intValue))
                        // With no matching row (-1) or the first row (0), this wraps to the last
                        // enabled row.
                        active.intValue = items.indexOf(enabledRows[if (row <= 0) enabledRows.lastIndex else row - 1])
                    }
                    true
                }

                else -> {
                    // Other keys, and key-up events below, pass on to other handlers.
                    false
                }
            }
        } else {
            false
        }
    }
