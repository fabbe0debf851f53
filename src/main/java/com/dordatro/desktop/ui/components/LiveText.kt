package com.dordatro.desktop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/**
 * An [AppText] declared a live region: a screen reader announces a change to the
 * text without moving focus. The region is polite unless [assertive] is set.
 * Use for dynamic status — finding counts, "Saved", "Reconnecting…" — so it is
 * not forced into a focus shift.
 */
@Composable
fun LiveText(
    text: String,
    modifier: Modifier = Modifier,
    role: TextRole? = TextRole.Body,
    tone: ContentTone? = ContentTone.Primary,
    assertive: Boolean = false,
) {
    // Polite waits until the screen reader finishes speaking, while Assertive interrupts it, so
    // keep assertive for status the user must hear at once.
    val mode = if (assertive) LiveRegionMode.Assertive else LiveRegionMode.Polite
    AppText(
        text = text,
        modifier = modifier.semantics(mergeDescendants = false) { liveRegion = mode },
        role = role,
        tone = tone,
    )
}
