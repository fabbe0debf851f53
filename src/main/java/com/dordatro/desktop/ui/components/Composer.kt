package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

// A 7dp lift with a soft shadow (0.12 alpha) floats the composer card off the floor.
private val COMPOSER_LIFT = 7.dp
/**
 * One alpha is used for both the ambient and spot shadow colours.
 */
private const val COMPOSER_SHADOW = 0.12f
private val SEND_SIZE = 33.dp
private val STOP_SQUARE = 11.dp

/**
 * The chat composer: a hairline rounded bar that grows taller as the prompt wraps. A borderless
 * multi-line [BasicTextField] sits over the muted `placeholder` hint, with a leading `scope` slot in
 * the bottom strip and the send / stop button at its right.
 *
 * Invariants:
 * - Pressing **Enter** calls [onSend] when [canSend] and not [isRunning], and always *consumes* the key
 *   so no newline is typed; **Shift+Enter** inserts a newline as normal.
 * - **Escape** calls [onStop] while [isRunning].
 * - The button calls [onStop] while [isRunning], otherwise [onSend]; it is enabled while running or
 *   when [canSend].
 * - [isRunning] locks the input.
 *
 * The field's selection is pinned to the text end whenever [value] arrives from outside, and only a
 * user edit that changes the text is propagated through [onValueChange].
 */
@Composable
fun ComposerField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onSend: () -> Unit,
    onStop: () -> Unit,
    isRunning: Boolean,
    sendLabel: String,
    stopLabel: String,
    modifier: Modifier = Modifier,
    canSend: Boolean = true,
    /** The bottom strip's leading chip(s); the send/stop button is always at the right edge. */
    scope: (@Composable () -> Unit)? = null,
    /**
     * Focus handle the host can hand to the composer. When non-null the underlying [BasicTextField]
     * takes it, so the host can move focus into the prompt.
     */
    focusRequester: FocusRequester? = null,
) {
    val colors = DordatroTheme.colors
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // The gold ring needs both field focus and keyboardInUse(); either one alone keeps the
    // hairline border.
    val ringed = focused && keyboardInUse()

    // Keep the field's own value (and its selection) while its text still matches `value`; on
    // external drift, rebuild it with the selection pinned to the end.
    var edited by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // While the field's text still equals value, the field's own selection and composition survive
    // recomposition; once value differs, caret goes to the end. For example, a host setting value
    // from "" to "hi" yields "hi" with the caret at 2.
    val field = if (edited.text == value) edited else TextFieldValue(value, TextRange(value.length))

    val shape = RoundedCornerShape(DordatroSizes.chatComposerCorner)
    // A column (field over the bottom strip) inside one rounded card. The shadow lifts the card; the
    // border brightens to the gold focus ring while the field has keyboard focus.
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Shadow comes before clip so the clip does not cut the shadow off. The border follows the
        // background so it paints over the fill, and padding comes last so it insets only the
        // content.
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .shadow(COMPOSER_LIFT, shape, ambientColor = Color.Black.copy(alpha = COMPOSER_SHADOW), spotColor = Color.Black.copy(alpha = COMPOSER_SHADOW))
                    .clip(shape)
                    .background(colors.surfaceCard)
                    .border(if (ringed) DordatroSizes.focusRing else DordatroSizes.hairline, if (ringed) colors.gold else colors.hairline, shape)
                    .padding(start = 15.dp, top = 14.dp, end = 15.dp, bottom = 12.dp),
            // 12dp between the field and the bottom strip.
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The growing field, bounded by the composer's min / max height. The placeholder sits under
            // the borderless BasicTextField in the faint hint tone.
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = DordatroSizes.composerMinHeight, max = DordatroSizes.composerMaxHeight), contentAlignment = Alignment.TopStart) {
                // The placeholder is composed before the field, so the field draws over it. It
                // shows only while the displayed text is empty, not the host's value.
                if (field.text.isEmpty()) {
                    Text(text = placeholder, style = composerText(), color = colors.contentFaint, maxLines = 1)
                }
                val composerStyle = composerText().copy(color = colors.content)
                BasicTextField(
                    value = field,
                    onValueChange = { proposed ->
                        edited = proposed
                        if (proposed.text != field.text) onValueChange(proposed.text)
                    },
                    modifier =
                        Modifier.fillMaxWidth()
                            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                            .semantics { contentDescription = placeholder }
                            .onPreviewKeyEvent { event -> handleComposerKeys(event, canSend, isRunning, onSend, onStop) },
                    textStyle = composerStyle,
                    cursorBrush = SolidColor(colors.ink),
                    interactionSource = source,
                    singleLine = false,
                    enabled = !isRunning,
                )
            }

            // The bottom strip: the scope chips leading, the send button pushed to the right edge by
            // the weighted spacer.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                scope?.invoke()
                Spacer(Modifier.weight(1f))
                // Enabled whenever a run is in flight, even if canSend is false, so the stop
                // action stays reachable.
                SendButton(isRunning = isRunning, enabled = isRunning || canSend, sendLabel = sendLabel, stopLabel = stopLabel, onSend = onSend, onStop = onStop)
            }
        }
    }
}

/** The send / stop button: an up arrow while idle, a small square while a run is in flight. */
@Composable
private fun SendButton(isRunning: Boolean, enabled: Boolean, sendLabel: String, stopLabel: String, onSend: () -> Unit, onStop: () -> Unit) {
    val colors = DordatroTheme.colors
    // A hand cursor while enabled, and a focus ring while focused.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The spoken label follows isRunning, so assistive tech hears the stop label during a run.
    val label = if (isRunning) stopLabel else sendLabel
    // The fill is hairline only when idle and disabled. At this call site enabled is already true
    // while running, so the isRunning test does not change the result here.
    val base = Modifier.size(SEND_SIZE).clip(DordatroShapes.pill).background(if (isRunning || enabled) colors.ink else colors.hairline)
    // The click indication is suppressed, so the focus ring drawn while focused is the only focus
    // cue. The click branches on isRunning, matching the glyph and label.
    Box(
        modifier = base.then(if (focused) Modifier.focusRingBorder(DordatroShapes.pill) else Modifier).handCursor(enabled).clickable(interactionSource = interaction, indication = null, enabled = enabled) { if (isRunning) onStop() else onSend() }.semantics { contentDescription = label; role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        if (isRunning) {
            // Stop: a small rounded square.
            Box(Modifier.size(STOP_SQUARE).clip(RoundedCornerShape(3.dp)).background(colors.onInk))
        } else {
            // Send: the up-arrow glyph.
            Icon(DordatroGlyphs.sendUp, contentDescription = null, tint = if (enabled) colors.onInk else colors.contentSecondary, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * The composer's key binding, handled on `KeyDown` only. A bare Enter is always consumed, so no
 * newline is typed, and sends only when [canSend] and not [isRunning]; Shift+Enter is left
 * unconsumed, falling through to the field's newline. Escape is consumed and stops the run only while
 * [isRunning].
 */
private fun handleComposerKeys(event: KeyEvent, canSend: Boolean, isRunning: Boolean, onSend: () -> Unit, onStop: () -> Unit): Boolean {
    // Only KeyDown is acted on, so one press sends once; the matching KeyUp falls through
    // unconsumed.
    if (event.type != KeyEventType.KeyDown) return false
    return when {
        event.key == Key.Enter && !event.isShiftPressed -> {
            if (canSend && !isRunning) onSend()
            // Consumed even when sending is blocked, so a bare Enter never types a newline into
            // the prompt.
            true
        }
        // Outside a run, Escape is left unconsumed so it reaches the field and its ancestors.
        event.key == Key.Escape && isRunning -> {
            onStop()
            true
        }
        else -> false
    }
}

/** The composer message type: the body style at 14.5sp with an 18sp line height. */
@Composable
fun composerText(): TextStyle {
    val body = DordatroTheme.type.body
    return body.copy(fontSize = 14.5.sp, lineHeight = 18.sp)
}
