/*
 * Renders an underlined text link whose colour follows hover state. One interaction source feeds
 * both hover tracking and the click handler, and the text style is the role's style with an
 * underline added.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration

/**
 * Underlined quiet text link. Hover deepens the text from the secondary
 * to the primary tone; the button role comes from Compose clickable.
 */
@Composable
fun QuietLink(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    role: TextRole = TextRole.Body,
) {
    // Remembered so the same source survives recomposition; hover and click both report into it.
    val interaction = remember { MutableInteractionSource() }
    // Recomposes the text when hover starts or ends, which switches the tone.
    val hovered by interaction.collectIsHoveredAsState()
    // Indication is null, so no ripple is drawn; hover shows only as the colour change.
    Text(
        label,
        modifier = modifier
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        color = (if (hovered) ContentTone.Primary else ContentTone.Secondary).color(),
        style = role.style().copy(textDecoration = TextDecoration.Underline),
    )
}
