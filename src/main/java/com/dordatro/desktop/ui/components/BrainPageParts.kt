/*
 * Builds the Compose pieces for pages that list chats and files: a glyph tile, page tabs, chat
 * rows with a pin toggle, pinned chat cards, filter segments, a search field, file rows, and
 * several status notes. Interactive pieces create their own MutableInteractionSource, share it
 * between the hover, focus and click modifiers, and read hovered and focused flags from it to
 * choose colours, borders and visibility. Where a click modifier is used, indication is null, so
 * hover colour and focus rings are the only feedback. Callers own every selection index, pin flag
 * and search string and receive changes through callbacks. LocalReduceMotion flattens the tab
 * underline, card lift and indexing breath.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroGlyphs
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.LocalReduceMotion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.draw.shadow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.semantics.contentDescription
import com.dordatro.desktop.ui.design.DordatroColors
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.animation.core.snap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusable
import androidx.compose.foundation.onClick
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.MutableState
import com.dordatro.desktop.ui.design.DordatroIcon

/**
 * Lowest scale and alpha of the indexing dot in IndexingLine, which breathes between this value
 * and 1f.
 */
private const val BREATH_MIN = 0.72f
private const val BREATH_MILLIS = 1800

/** A rounded, gold-bordered tile showing [icon] in the centre. */
@Composable
fun BrainTile(icon: ImageVector, modifier: Modifier = Modifier) {
    // Clip, background and border all use this one 9dp shape, so the fill and the 1dp gold line
    // share a rounded outline; clipping before the background keeps the fill out of the corners.
    val colors = DordatroTheme.colors
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier =
            modifier
                .size(46.dp)
                .clip(shape)
                .background(colors.surfaceCard)
                .border(1.dp, colors.goldLine, shape),
        contentAlignment = Alignment.Center,
    ) {
        // A 22dp icon centred in the fixed 46dp tile leaves 12dp on each side; with a null content
        // description the tile gives assistive technology nothing to read.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.gold)
    }
}

/** A row of page tabs; the tab at [selected] is shown as on. */
@Composable
fun PageTabs(
    tabs: List<PageTab>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tabs sit top-aligned with a fixed 32dp gap; each tab takes the width of its own label and
    // count rather than an equal share of the row.
    Row(
        modifier = modifier.padding(top = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A tab is on only when its index equals selected, so with three tabs and selected = 1 the
        // middle one is on, and a value such as -1 leaves every tab off. Clicks report the index
        // through onSelect; nothing changes on screen until the caller passes a new selected.
        tabs.forEachIndexed { index, tab ->
            PageTabItem(tab = tab, on = index == selected, onClick = { onSelect(index) })
        }
    }
}

/*
 * Draws one chat list row with an icon, a title and optional preview, a timestamp,
 * and a pin toggle, and it reacts to hover and focus.
 */
@Composable
fun ChatListRow(
    title: String,
    preview: String?,
    whenText: String,
    pinned: Boolean,
    onClick: () -> Unit,
    onTogglePin: () -> Unit,
    pinLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    // One source is shared by hoverable and clickable, so the hovered and focused flags describe
    // the whole row and drive its background, icon tint, focus ring and the pin toggle's
    // visibility.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    // Order matters here: clip precedes background so the hover fill is rounded, hover and click
    // sit outside the padding so the whole padded area responds, and the focus ring modifier is
    // added only while focused.
    Row(
        modifier = modifier
            .bleed(12.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(if (hovered) colors.surfaceCard else Color.Transparent)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interactionSource)
            .handCursor()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Gold under hover, faint otherwise; the 3dp top padding lines the glyph up with the
        // title's first line because the row is top-aligned.
        Icon(
            DordatroGlyphs.chat,
            contentDescription = null,
            modifier = Modifier.padding(top = 3.dp).size(18.dp),
            tint = if (hovered) colors.gold else colors.contentFaint,
        )
        // Weight 1f gives this column all width left after the icon, timestamp and toggle, which
        // lets the one-line title and preview ellipsize instead of pushing the timestamp out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                title,
                color = colors.content,
                style = DordatroTheme.type.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null preview drops the second line, so the row shrinks to title height; an empty
            // string still adds a padded line.
            if (preview != null) {
                Text(
                    preview,
                    color = colors.contentSecondary,
                    style = DordatroTheme.type.preview,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
        }
        // The 72dp minimum width with end alignment makes short timestamps end at the same edge
        // across rows; longer text can still widen the slot.
        Text(
            whenText,
            color = colors.contentFaint,
            style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 16.sp),
            modifier = Modifier.padding(top = 5.dp).widthIn(min = 72.dp),
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        // The row's hover flag goes down so the toggle appears when the pointer is anywhere on the
        // row, not only over the toggle.
        PinToggle(pinned = pinned, rowHovered = hovered, label = pinLabel, onClick = onTogglePin)
    }
}

// One page tab: label and count, hover and focus styling, and an animated underline.
@Composable
private fun PageTabItem(tab: PageTab, on: Boolean, onClick: () -> Unit) {
    val colors = DordatroTheme.colors
    // When still is true the underline tween lasts 0ms and reach jumps between 0 and 1. The
    // underline reads reach as scaleX in a graphics layer, which by default scales about the
    // centre, so the rule grows outward from the middle and changes only drawing, never layout.
    val still = LocalReduceMotion.current
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    // Underline reach grows on select.
    val reach by
        animateFloatAsState(
            targetValue = if (on) 1f else 0f,
            animationSpec =
                tween(durationMillis = if (still) 0 else 320, easing = DordatroMotion.settle),
            label = "tabUnderline",
        )
    // Selection outranks hover: an on tab stays in content colour under the pointer, and only off
    // tabs brighten to contentSecondary. This 200ms fade ignores reduce motion.
    val ink by
        animateColorAsState(
            targetValue =
                when {
                    on -> colors.content
                    hovered -> colors.contentSecondary
                    else -> colors.contentFaint
                },
            animationSpec = tween(durationMillis = 200),
            label = "tabInk",
        )
    // width(IntrinsicSize.Max) sizes the box to its widest child, the label-and-count row, so the
    // fillMaxWidth underline spans the text plus its 2dp side padding rather than the whole
    // parent.
    Box(
        modifier =
            Modifier
                .width(IntrinsicSize.Max)
                .then(if (focused) Modifier.focusRingBorder(RoundedCornerShape(3.dp)) else Modifier)
                .hoverable(source)
                .handCursor()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .semantics {
                    // Together with Role.Tab, this lets assistive technology tell which tab is
                    // current.
                    selected = on
                },
        contentAlignment = Alignment.TopStart,
    ) {
        // With bottom alignment the 17sp-line label and 13sp-line count share a bottom edge, so
        // the smaller count sits level with the foot of the label.
        Row(
            modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 12.dp), // 12dp gap to the rule
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = tab.label,
                style = DordatroTheme.type.tab.copy(lineHeight = 17.sp),
                color = ink,
            )
            // The count is shown through toString, so zero appears as "0"; on tabs use the
            // secondary colour, off tabs the faint one.
            Text(
                text = tab.count.toString(),
                style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 13.sp),
                color = if (on) colors.contentSecondary else colors.contentFaint,
            )
        }
        // Gold underline — a 2dp rule that reaches the selected tab's full width.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(2.dp)
                    .graphicsLayer { scaleX = reach }
                    .background(colors.gold),
        )
    }
}

// A titled row with an optional faint count, used as a section heading.
@Composable
internal fun SubHeading(
    title: String,
    count: String?,
    modifier: Modifier = Modifier,
    first: Boolean = false,
) {
    val colors = DordatroTheme.colors
    // The first heading gets 28dp above instead of 40dp, so the opening section sits closer to
    // what precedes it; the 14dp below is the same for all headings.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = if (first) 28.dp else 40.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = title,
            color = colors.content,
            style = DordatroTheme.type.tab.copy(fontWeight = FontWeight.Medium, lineHeight = 17.sp),
        )
        // The count is a preformatted string: null shows the title alone, and any text is drawn
        // faint beside it with bottoms aligned.
        if (count != null) {
            Text(
                text = count,
                color = colors.contentFaint,
                style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 13.sp),
            )
        }
    }
}

/**
 * A pinned chat card: a gold pin-glyph kicker on one line, the title to two lines and an
 * optional preview to two lines. Paper surfaceRaised, hover colour and a soft shadow on hover;
 * lifts -2dp on hover (flat under Reduce Motion).
 */
@Composable
fun PinnedChatCard(
    kicker: String,
    title: String,
    preview: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    // Reduce motion only removes the lift; the paper colour fade and the shadow still change on
    // hover.
    val reduceMotion = LocalReduceMotion.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(14.dp)
    val paper by animateColorAsState(
        if (hovered) colors.hover else colors.surfaceRaised,
        tween(260),
        label = "pcard",
    )
    // The target is -2dp, upward, while hovered and 0dp otherwise; with reduce motion it is always
    // 0dp, so the card never moves.
    val rise by animateDpAsState(
        if (hovered && !reduceMotion) (-2).dp else 0.dp,
        tween(260, easing = DordatroMotion.settle),
        label = "pcardRise",
    )
    // The graphics layer comes first so the translation carries shadow, fill, focus ring and
    // content together; translationY changes drawing only, so neighbours keep their places. The
    // shadow precedes clip so clipping does not cut it off, and its elevation switches between 0
    // and 4dp at once while the fill fades. fillMaxHeight lets cards stretch to the height the
    // parent gives them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .graphicsLayer { translationY = rise.toPx() }
            .shadow(
                elevation = if (hovered) 4.dp else 0.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.14f),
                spotColor = Color.Black.copy(alpha = 0.14f),
            )
            .clip(shape)
            .background(paper)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 19.dp, vertical = 17.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 15dp pin glyph is centred on the one-line gold kicker text.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Icon(
                imageVector = DordatroGlyphs.pushPin,
                contentDescription = null,
                tint = colors.gold,
                modifier = Modifier.size(15.dp),
            )
            Text(
                text = kicker,
                style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 15.sp),
                color = colors.gold,
                maxLines = 1,
            )
        }
        // Title and preview each stop at two lines with an ellipsis, separated by 9dp.
        Text(
            text = title,
            style = DordatroTheme.type.tab.copy(lineHeight = 23.sp),
            color = colors.content,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 9.dp),
        )
        // A null preview leaves the card as kicker and title only.
        if (preview != null) {
            Text(
                text = preview,
                style = DordatroTheme.type.preview,
                color = colors.contentSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 9.dp),
            )
        }
    }
}

// A single pin toggle: fixed slot, hidden until the parent row is hovered, gold when pinned or hovered.
@Composable
private fun PinToggle(pinned: Boolean, rowHovered: Boolean, label: String, onClick: () -> Unit) {
    // The description joins label and state, so label "Pin chat" with pinned = true reads "Pin
    // chat: pinned", and Role.Switch marks the box as an on/off control.
    val colors = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // Gold only when pinned or when the pointer is over the toggle itself; row hover alone reveals
    // the toggle but leaves it faint.
    val tint = if (pinned || hovered) colors.gold else colors.contentFaint
    // Alpha is applied in a graphics layer, so a hidden toggle still occupies its 30dp slot and
    // the row does not reflow when it appears; it still receives hover and focus, which is how
    // keyboard focus makes it visible. With pinned, rowHovered, hovered and focused all false
    // alpha is 0; any one true gives 1.
    Box(
        modifier = Modifier
            .padding(top = 1.dp)
            .size(30.dp)
            // Hidden resting; visible when pinned, the row is hovered, or the toggle itself has hover/focus.
            .graphicsLayer { this.alpha = if (pinned || rowHovered || hovered || focused) 1f else 0f }
            .clip(shape)
            .background(if (hovered) colors.hover else Color.Transparent)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(interactionSource = interaction, indication = null, role = Role.Switch, onClick = onClick)
            .semantics { contentDescription = "$label: ${if (pinned) "pinned" else "unpinned"}" },
        contentAlignment = Alignment.Center,
    ) { Icon(if (pinned) DordatroGlyphs.pushPin else DordatroGlyphs.pushPinOutline, null, Modifier.size(15.dp), tint = tint) }
}

/** Filter strip of segments — glyph + label per segment. */
@Composable
fun FilterSegments(
    segments: List<FilterSegment>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: DordatroColors = DordatroTheme.colors
    // The strip is sized by segments.size, and the slot receives each index with its segment state
    // and hands both to filterSegmentItem; the selected index stays with the caller, reported
    // through onSelect.
    SegmentedControl(segments.size, selected, onSelect, modifier) { index, s ->
        filterSegmentItem(segments, colors, index, s)
    }
}

// Search field: the border turns gold while focused, and the placeholder shows only while the value is empty.
@Composable
fun PageSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    // This source is handed to the text field, so focused tracks the field's own focus and
    // switches the 1dp border between goldLine and hairline.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focusShape = RoundedCornerShape(8.dp)
    // The height is fixed at 34dp; clip precedes background so the fill is rounded, and the border
    // reuses the same 8dp shape.
    Row(
        modifier = modifier
            .height(34.dp)
            .clip(focusShape)
            .background(colors.surfaceCard)
            .border(1.dp, if (focused) colors.goldLine else colors.hairline, focusShape)
            .padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            DordatroGlyphs.searchLine,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = colors.contentFaint,
        )
        // The box stacks placeholder and field at TopStart; the field comes later, so it draws
        // over the placeholder, and both use 12.5sp meta text so the placeholder sits where typed
        // text will begin.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Only a truly empty value shows the placeholder; a single space hides it.
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = colors.contentFaint,
                    maxLines = 1,
                    style = DordatroTheme.type.meta.copy(fontSize = 12.5.sp),
                )
            }
            // The content description repeats the placeholder so the field keeps an accessible
            // name after the placeholder Text disappears; singleLine keeps input on one line
            // within the weighted width.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
                textStyle = DordatroTheme.type.meta.copy(color = colors.content, fontSize = 12.5.sp),
                keyboardOptions = KeyboardOptions.Default,
                singleLine = true,
                cursorBrush = SolidColor(colors.ink),
                interactionSource = interaction,
            )
        }
    }
}

/**
 * One row in a page's list of files: name + kind, then "size · modified", then an optional
 * note and status. Hover-tinted; clicking the row (when [onClick] is set) runs [onClick].
 * When [menu] is set, the row sits in a context-menu area and an app-themed dropdown
 * shows [menu]'s items.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PageFileRow(
    name: String,
    kind: String,
    size: String,
    whenText: String,
    modifier: Modifier = Modifier,
    failed: Boolean = false,
    note: String? = null,
    status: (@Composable () -> Unit)? = null,
    menu: (() -> List<MenuItem>)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = DordatroTheme.colors
    // One source feeds hoverable and focusable, so hover tint and keyboard focus are read from the
    // same place.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Keyboard focus; draws the accent border on clickable rows.
    val focused by interaction.collectIsFocusedAsState()
    // This 10dp shape is used for both clip and focus border. The hover background below goes
    // through animateColorAsState with snap(), so it switches instantly with no interpolation.
    val shape = RoundedCornerShape(10.dp)
    // The app-themed dropdown menu is open for this row.
    var menuOpen by remember { mutableStateOf(false) }
    // Background only shifts on hover.
    val bg by animateColorAsState(
        if (hovered) c.surfaceCard else Color.Transparent,
        animationSpec = snap(),
        label = "frow",
    )
    // The row itself — shared by the plain and right-click-menu paths.
    val rowContent: @Composable () -> Unit = {
        Row(
            modifier = modifier
                .clip(shape)
                .background(bg)
                .hoverable(interaction)
                // Keyboard reachability: the row is always focusable; with an
                // [onClick] it activates on Enter/Space.
                .focusable(interactionSource = interaction)
                .then(
                    if (onClick != null)
                        Modifier
                            .onClick(onClick = onClick)
                            .onKeyEvent {
                                // Keys are handled only when onClick is set: a KeyDown of Enter or
                                // Space runs onClick and returns true, consuming the event, while
                                // every other key and every KeyUp returns false and passes on.
                                if (it.type == KeyEventType.KeyDown &&
                                    (it.key == Key.Enter || it.key == Key.Spacebar)
                                ) {
                                    // The same callback the pointer onClick modifier runs, so
                                    // mouse and keyboard reach one action.
                                    onClick(); true
                                } else false
                            }
                    else Modifier,
                )
                .border(1.dp, if (focused && onClick != null) c.ink else Color.Transparent, shape)
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) {
                    // Example: name "a.pdf", kind "pdf", size "2 MB", whenText "today" reads
                    // "a.pdf — pdf, 2 MB, today"; with failed set it reads "a.pdf, failed — pdf, 2
                    // MB", leaving out the time.
                    contentDescription = if (failed) "$name, failed — $kind, $size" else "$name — $kind, $size, $whenText"
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name is the only weighted child, so it absorbs spare width and ellipsizes first;
            // kind and size keep their natural widths. Failure turns it red.
            Text(
                name,
                style = DordatroTheme.type.body,
                color = if (failed) c.signalError else c.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            // Upper-casing is for display only; the semantics text above uses kind as given.
            Text(kind.uppercase(), style = DordatroTheme.type.locator, color = c.contentFaint)
            Spacer(Modifier.width(12.dp))
            // With size "2 MB" and whenText "today" this reads "2 MB  ·  modified today".
            Text(
                "$size  ·  modified $whenText",
                style = DordatroTheme.type.locator,
                color = c.contentSecondary,
            )
            // The note, when present, is red for failed rows and secondary otherwise, and is cut
            // to one line.
            if (note != null) {
                Spacer(Modifier.width(12.dp))
                Text(
                    note,
                    style = DordatroTheme.type.locator,
                    color = if (failed) c.signalError else c.contentSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The status slot takes any composable after a 10dp gap; null draws nothing and adds
            // no gap.
            if (status != null) {
                Spacer(Modifier.width(10.dp))
                status()
            }
        }
    }
    // The box lets the dropdown be composed next to the row without changing the row's own
    // modifiers.
    Box {
        if (menu != null) {
            // Context-menu area around the row, plus the app-themed dropdown with the same items.
            ContextMenuArea(menu) { rowContent() }
            // ContextMenuArea receives the menu lambda itself, while AppMenu receives the list
            // from calling menu() during this composition; its dismiss callback sets menuOpen back
            // to false.
            AppMenu(menuOpen, { menuOpen = false }, menu())
        } else {
            // Without a menu the row is composed directly, with no wrapper around it.
            rowContent()
        }
    }
}

// A centred note: an icon above a line of faint text.
@Composable
fun CentredNote(icon: ImageVector, text: String, modifier: Modifier = Modifier) {
    val c = DordatroTheme.colors
    // Full width with centred alignment puts icon and text in the middle; 46dp of vertical padding
    // sets the space above and below, and TextAlign.Center keeps wrapped lines centred.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = c.contentFaint,
            modifier = Modifier.size(20.dp),
        )
        Text(
            text = text,
            color = c.contentFaint,
            style = DordatroTheme.type.meta.copy(fontSize = 13.5.sp),
            textAlign = TextAlign.Center,
        )
    }
}

// The indexing line composable, a small breathing dot shown beside a label.
// With reduced motion the dot stays at full scale.
@Composable
fun IndexingLine(text: String, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    val reduceMotion = LocalReduceMotion.current
    // Under reduce motion breath is a constant 1f and no infinite transition is created. Otherwise
    // it runs from 0.72 to 1 over 900ms and back, so one full breath takes 1800ms.
    val breath = if (reduceMotion) {
        1f
    } else {
        val transition = rememberInfiniteTransition(label = "indexing")
        transition.animateFloat(
            initialValue = BREATH_MIN,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "indexingDot",
        ).value
    }
    // A polite live region lets screen readers announce changes to the text without interrupting
    // current speech.
    Row(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One breath value drives both scale and alpha: at the trough the 7dp dot draws about 5dp
        // wide at 72% opacity. Scaling does not change layout size, so the label never shifts, and
        // 50 percent corners make the dot a circle.
        Box(
            Modifier
                .size(7.dp)
                .scale(breath)
                .graphicsLayer { alpha = breath }
                .clip(RoundedCornerShape(50))
                .background(colors.gold),
        )
        Text(
            text = text,
            color = colors.contentSecondary,
            style = DordatroTheme.type.lead.copy(fontSize = 15.sp),
        )
    }
}

// The empty-state note: a centred column with a mark, a title, a body line, an optional
// formats line, and optional action and progress slots.
@Composable
fun EmptyBrainNote(
    title: String,
    body: String,
    formats: String?,
    action: (@Composable () -> Unit)?,
    progress: (@Composable () -> Unit)?
) {
    val colors = DordatroTheme.colors
    val type = DordatroTheme.type

    // Full size with centred arrangement centres the group vertically; the 60dp bottom padding
    // shrinks the area from below, so the group sits 30dp above the true centre.
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = 60.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ElephantMark(92.dp)
        Text(
            title,
            color = colors.content,
            style = type.pageTitle.copy(fontSize = 30.sp, fontWeight = FontWeight.Medium),
            modifier = Modifier.padding(top = 24.dp)
        )
        // The body is capped at 440dp and the formats line at 405dp, so long text wraps into a
        // centred block instead of spanning the page.
        Text(
            body,
            color = colors.contentSecondary,
            style = type.lead.copy(fontSize = 16.sp, lineHeight = 25.6.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 14.dp).widthIn(max = 440.dp)
        )
        if (formats != null) {
            Text(
                formats,
                color = colors.contentFaint,
                style = type.meta.copy(fontSize = 12.sp, lineHeight = 22.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 24.dp).widthIn(max = 405.dp)
            )
        }
        // Each slot gets a padded box only when present, so without an action no 24dp gap remains
        // and progress sits 18dp below the formats or body.
        if (action != null) Box(modifier = Modifier.padding(top = 24.dp)) { action() }
        if (progress != null) Box(modifier = Modifier.padding(top = 18.dp)) { progress() }
    }
}

@Composable fun PinLimitNote(text: String) {
    // A single 12sp line in warnInk with 8dp below it, left at whatever alignment the parent
    // gives.
    Text(text, style = DordatroTheme.type.meta.copy(fontSize = 12.sp), color = DordatroTheme.colors.warnInk, modifier = Modifier.padding(bottom = 8.dp))
}

// Reports whether the page tab is the selected one.
private fun pageTabItemSemantics(on: Boolean): Modifier =
    Modifier.semantics { this.selected = on }

// Scales horizontally by the tab's current reach.
private fun pageTabItemReach(reach: State<Float>): Modifier =
    Modifier.graphicsLayer { scaleX = reach.value }

// Lifts the pinned chat card by its current rise.
private fun pinnedChatCardRise(rise: State<Dp>): Modifier =
    Modifier.graphicsLayer { translationY = rise.value.toPx() }

// The toggle stays invisible unless the chat is pinned or the row or toggle is hovered or focused.
private fun pinToggleAlpha(pinned: Boolean, rowHovered: Boolean, hovered: State<Boolean>, focused: State<Boolean>): Modifier =
    Modifier.graphicsLayer { alpha = if (pinned || rowHovered || hovered.value || focused.value) 1f else 0f }

/**
 * This keeps label and state apart: the content description is the label alone and the state
 * description reads "On" or "Off".
 */
private fun pinToggleSemantics(label: String, pinned: Boolean): Modifier =
    Modifier.semantics { contentDescription = label; stateDescription = if (pinned) "On" else "Off" }

/**
 * Gives the field the placeholder text as its accessible name.
 */
private fun pageSearchFieldSemantics(placeholder: String): Modifier =
    Modifier.semantics { contentDescription = placeholder }

// Label and count of one filter segment.
@Composable
private fun RowScope.filterSegmentItem(segments: List<FilterSegment>, colors: DordatroColors, index: Int, state: SegmentState) {
    // The index must lie within segments, or this lookup throws; FilterSegments keeps it in range
    // by sizing the strip with segments.size.
    val segment = segments[index]
    // The label brightens to content when its segment is selected or hovered; label and count
    // share a 28sp line height so they sit level in the row.
    Text(
        segment.label,
        color = if (state.selected || state.hovered) colors.content else colors.contentSecondary,
        maxLines = 1,
        style = DordatroTheme.type.meta.copy(fontSize = 12.5.sp, lineHeight = 28.sp),
    )
    // The count stays faint whatever the segment state, and toString shows zero as "0".
    Text(
        segment.count.toString(),
        color = colors.contentFaint,
        maxLines = 1,
        // Tabular figures keep the counts aligned.
        style = DordatroTheme.type.meta.copy(fontSize = 12.sp, fontFeatureSettings = "tnum", lineHeight = 28.sp),
    )
}

