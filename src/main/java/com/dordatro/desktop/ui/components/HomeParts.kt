package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

/** Test tag of the Home ask box, so end-to-end tests can find it generically. */
const val HOME_ASK_TAG = "home-ask"

private val ASK_BOX_CORNER      = 14.dp
// Height cap of the ask box; past it the field scrolls instead of growing further.
private val ASK_BOX_MAX_HEIGHT  = 76.dp

/**
 * A prominent dismissable notice (soft warning) spanning the full width given by the parent.
 *
 * [text] is an [AnnotatedString] so a callsite can style parts of it. The entire sentence is
 * announced accessibly as one polite live region.
 */
@Composable
fun NoticeBanner(
    text: AnnotatedString,
    actionLabel: String,
    onAction: () -> Unit,
    dismissLabel: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DordatroTheme.colors
    // The same shape is used for clip and border, so the border follows the clipped corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.warnSurface)
            .border(1.dp, c.warnLine, shape)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 21.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 34 tile with a 16 triangle-alert in warn-ink.
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(c.warnTile),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative only; the banner text carries the meaning.
            Icon(DordatroGlyphs.warnTriangle, contentDescription = null,
                Modifier.size(16.dp), tint = c.warnInk)
        }
        // Weight takes the leftover width, so the button and the close keep their natural size.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = c.content,
            style = DordatroTheme.type.lead.copy(
                fontSize = 15.sp,
                lineHeight = 22.5.sp,
            ),
        )
        // The primary action.
        PageButton(label = actionLabel, onClick = onAction, style = PageButtonStyle.Primary)
        // 32x32 close that warms to warn-tile on hover, 15 x icon.
        BannerClose(label = dismissLabel, onClick = onDismiss)
    }
}

/** 32x32 rounded close with a 15 X. Used only by [NoticeBanner]. */
@Composable
private fun BannerClose(label: String, onClick: () -> Unit) {
    val c = DordatroTheme.colors
    // One source is shared by hoverable and clickable, so the hover and focus states both come
    // from it.
    val interaction = remember { MutableInteractionSource() }
    val hovered  by interaction.collectIsHoveredAsState()
    val focused  by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // snap() makes the hover colour switch instantly instead of fading.
    val bg by animateColorAsState(
        if (hovered) c.warnTile else Color.Transparent, snap(), label = "x",
    )
    // Focus ring only while focused.
    val focusMod = if (focused) Modifier.focusRingBorder(shape) else Modifier
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(shape)
            .background(bg)
            .then(focusMod)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction, indication = null,
                role = Role.Button, onClick = onClick,
            )
            // Graphic-only button: the accessible name comes from [label].
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The close X warms to warn-ink on hover.
        Icon(DordatroGlyphs.closeX, contentDescription = null, Modifier.size(15.dp),
            tint = if (hovered) c.warnInk else c.contentFaint)
    }
}

/**
 * A section heading: the title as a single-line, uppercase, faint label.
 */
@Composable
fun SectionHeading(title: String, modifier: Modifier = Modifier) {
    val c = DordatroTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 40.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kotlin's uppercase() is locale-invariant, so the label looks the same in every locale.
        Text(
            text = title.uppercase(),
            color = c.contentFaint,
            maxLines = 1,
            style = DordatroTheme.type.sectionLabel.copy(letterSpacing = 1.15.sp),
        )
    }
}

/**
 * The Home "ask" prompt box with a circular send arrow. Enter submits; Shift+Enter is left to
 * the field and inserts a newline.
 *
 * [onSubmit] receives the current text; the box clears itself on submit. [onTyping] fires when
 * an edit leaves non-blank text. Height grows up to [ASK_BOX_MAX_HEIGHT].
 */
@Composable
fun HomeAskBox(
    placeholder: String,
    submitLabel: String,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    onTyping: () -> Unit = {},
) {
    val c = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Brighten the border only on KEYBOARD focus: a pointer click focuses the field for typing
    // but must not ring it, so the border reads `focused && keyboardInUse()`.
    val keyboardFocused = focused && keyboardInUse()
    var value by remember { mutableStateOf(TextFieldValue("")) }

    // Stable keyboard-shortcut handlers so the onPreviewKeyEvent below takes a stable lambda
    // instead of allocating a capturing lambda per composition. `submit` reads the current
    // `value`, so it is rebuilt only when `onSubmit` changes; `onValueChange` rebuilds when
    // `onTyping` changes; `keyHandler` when `submit` does.
    val submit = remember(onSubmit) {
        {
            // The state is read when the lambda runs, not when it was remembered, so submit always
            // sees the latest text. onSubmit gets that text before the field is cleared.
            onSubmit(value.text)
            value = TextFieldValue("")
        }
    }
    // Rebuilt only when onTyping changes, so the field keeps a stable callback.
    val onValueChange = remember(onTyping) {
        { v: TextFieldValue ->
            value = v
            // The new value is stored first, so a handler reading state sees it. Edits that leave
            // the field empty or whitespace-only do not fire onTyping.
            if (v.text.isNotBlank()) onTyping()
        }
    }
    val keyHandler = remember(submit) {
        { event: KeyEvent ->
            val terminate = event.type == KeyEventType.KeyDown &&
                event.key == Key.Enter && !event.isShiftPressed
            if (terminate) submit()
            terminate
        }
    }

    // A `surface-card` frame with a hairline border that turns into a gold focus-ring-width
    // border on keyboard focus.
    val frameShape = RoundedCornerShape(ASK_BOX_CORNER)
    // The caller's modifier comes first, so its size and offset apply outside the frame. The
    // padding comes last, so content is inset inside the border.
    val frame = modifier
        .fillMaxWidth()
        .clip(frameShape)
        .background(c.surfaceCard)
        .border(
            if (keyboardFocused) DordatroSizes.focusRing else DordatroSizes.hairline,
            if (keyboardFocused) c.gold else c.hairline,
            frameShape,
        )
        .padding(start = 17.dp, top = 9.dp, end = 9.dp, bottom = 9.dp) // 17 start, 9 elsewhere
    Row(
        modifier = frame,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minimum keeps an empty box at composer height. Past the maximum, the field scrolls.
        Box(modifier = Modifier
            .weight(1f)
            .heightIn(min = DordatroSizes.composerMinHeight, max = ASK_BOX_MAX_HEIGHT),
            contentAlignment = Alignment.CenterStart) {
            // The placeholder sits under the field only while the text is empty. A single space
            // hides it.
            if (value.text.isEmpty()) {
                Text(
                    text = placeholder,
                    color = c.contentFaint, // placeholder (muted)
                    maxLines = 1,
                    style = composerText(),
                )
            }
            // Declared after the placeholder so it draws on top and receives pointer input.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = composerText().copy(color = c.content),
                cursorBrush = SolidColor(c.ink),
                interactionSource = interaction,
                // Key the field for end-to-end tests.
                modifier = Modifier.fillMaxWidth().testTag(HOME_ASK_TAG)
                    .semantics { contentDescription = placeholder }
                    .onPreviewKeyEvent(keyHandler),
            )
        }
        // Send: a 32 circle with a right arrow.
        AskBoxArrow(
            label = submitLabel,
            onClick = submit,
        )
    }
}

/**
 * Submit arrow (right-arrow) for [HomeAskBox]: a 32 circle that fills with ink-wash on hover.
 * The accessible name is the caller's [label].
 */
@Composable
private fun AskBoxArrow(label: String, onClick: () -> Unit) {
    val c = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // 50 percent corners on a square box make it a circle.
    val shape = RoundedCornerShape(50)
    // Focus ring only while focused.
    val focusMod = if (focused) Modifier.focusRingBorder(shape) else Modifier
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(shape)
            .background(if (hovered) c.inkWash else Color.Transparent)
            .then(focusMod)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction, indication = null,
                role = Role.Button, onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Arrow-right in ink.
        Icon(DordatroGlyphs.arrowRight, contentDescription = null, Modifier.size(16.dp), tint = c.ink)
    }
}

/**
 * Negative horizontal padding: the child is measured 2·[amount] wider and placed [amount] to
 * the left, while the layout reports the width minus that extra room so it does not stretch
 * siblings.
 */
fun Modifier.bleed(amount: Dp): Modifier = layout { measurable, constraints ->
    val bleedPx = amount.roundToPx() * 2
    // Widen both bounds by twice the bleed, leaving an unbounded max as it is. For example, with
    // an 8px bleed and a max of 300, bleedPx is 16 and the child may be up to 316 wide.
    val relaxed = constraints.copy(
        minWidth = (constraints.minWidth + bleedPx).coerceAtLeast(0),
        maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + bleedPx else constraints.maxWidth,
    )
    val placeable = measurable.measure(relaxed)
    // Report the width minus the bleed, so the parent sees the original 300 for a 316-wide child.
    // The clamp keeps the width at zero or above when the child is narrower than the bleed.
    layout((placeable.width - bleedPx).coerceAtLeast(0), placeable.height) {
        // Shift left by one bleed so the extra width overhangs equally on both sides.
        placeable.place(-amount.roundToPx(), 0)
    }
}
