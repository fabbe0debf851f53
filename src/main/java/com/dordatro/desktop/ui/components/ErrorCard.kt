package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Failure pane. A `signal/error` warning icon and message on the first row, with an
 * optional action row below.
 *
 * [actionStyle] themes the primary button and defaults to `ButtonStyle.Quiet`; the
 * secondary action always uses `ButtonStyle.Quiet`.
 *
 * The card announces itself to screen readers via an assertive [liveRegion]
 * (`LiveRegionMode.Assertive`).
 *
 * When [contact] carries a place, a quiet **Contact Us** button is shown ahead of the
 * other actions; omit it (the default) and that button isn't rendered.
 */
@Composable
fun ErrorCard(
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
    actionStyle: ButtonStyle = ButtonStyle.Quiet,
    contact: ContactRequest? = null,
) {
    val colors = DordatroTheme.colors
    // Null when no contact place is given, which hides the Contact Us button.
    val contactAction = contact?.place?.let { contactUsAction(it, contact.code) }
    // Modifier order matters: clip precedes background so the fill follows the pane shape, and
    // padding follows border so content sits inside the hairline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(colors.surfaceCard)
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
            .padding(DordatroSpacing.md)
            .semantics { liveRegion = LiveRegionMode.Assertive },
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        // Top alignment keeps the icon beside the first line when the message wraps.
        Row(verticalAlignment = Alignment.Top) {
            // No content description: the icon is decorative, and the message text carries the
            // meaning for screen readers.
            Icon(
                DordatroIcon.Warning.vector, null,
                modifier = Modifier.size(DordatroSizes.iconSizeSmall), tint = colors.signalError,
            )
            Spacer(Modifier.width(DordatroSpacing.sm))
            // Weight takes the width left after icon and spacer, so long messages wrap instead of
            // pushing past the card.
            AppText(text, modifier = Modifier.weight(1f))
        }
        val hasAction = actionLabel != null && onAction != null
        val hasSecondaryAction = secondaryActionLabel != null && onSecondaryAction != null
        // This row is composed only when some button will render, so a message-only card gets no
        // empty row and no extra sm gap below the text.
        if (hasAction || hasSecondaryAction || contactAction != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // The contact button leads the row, ahead of the secondary and primary actions.
                if (contactAction != null) {
                    AppButton(
                        "Contact Us", onClick = contactAction,
                        style = ButtonStyle.Quiet,
                        accessibilityLabel = "Email Dordatro support about this problem",
                    )
                }
                // These checks repeat hasSecondaryAction so the compiler smart-casts label and
                // callback to non-null. A label without a callback, or the reverse, renders
                // nothing.
                if (secondaryActionLabel != null && onSecondaryAction != null) {
                    AppButton(secondaryActionLabel, onClick = onSecondaryAction, style = ButtonStyle.Quiet)
                }
                if (actionLabel != null && onAction != null) {
                    AppButton(actionLabel, onClick = onAction, style = actionStyle)
                }
            }
        }
    }
}
