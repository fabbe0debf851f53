/*
 * Renders annotated text and turns each tap into a character offset. The Text's onTextLayout
 * callback saves the latest layout in state, and a remembered tap detector uses that layout to
 * convert the tap position. The callback passes through rememberUpdatedState, so a new lambda
 * reaches the detector without restarting it.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle

/**
 * A text block that reports the character offset under a pointer tap, using the
 * latest layout that [Text] produced.
 */
@Composable
internal fun SelectableAnnotatedText(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    onTapOffset: (Int) -> Unit,
) {
    // Stays null until the first layout pass, and taps before then are ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val onTapState = rememberUpdatedState(onTapOffset)
    val onTap by onTapState
    // Keyed on the state holder, so the handler stays stable while the callback updates.
    val pointerHandler = remember(onTapState) {
        PointerInputEventHandler {
            detectTapGestures { position ->
                val hit = layout ?: return@detectTapGestures
                // Maps the tap point to the nearest character offset.
                onTap(hit.getOffsetForPosition(position))
            }
        }
    }
    // Keying pointerInput on text restarts the tap detector whenever the text changes.
    Text(
        text = text,
        modifier = modifier.pointerInput(text, pointerHandler),
        inlineContent = inlineContent,
        onTextLayout = { layout = it },
        style = style,
    )
}
