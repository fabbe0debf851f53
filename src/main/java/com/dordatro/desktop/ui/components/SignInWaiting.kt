package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The "finish in your browser" affordance shown while sign-in continues in the
 * browser. It tells the user where to go, offers to reopen the browser, and
 * gives an Escape/Cancel hatch to abandon the attempt.
 */
@Composable
public fun SignInWaitingCard(
    onReopen: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Escape is bound on the whole column and calls the same onCancel as the Cancel button, so
    // both exits abandon the attempt the same way.
    Column(
        modifier = modifier.escapeDismisses(onCancel),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            ProgressRing(DordatroSizes.iconSizeSmall)
            LiveText(
                "Finish signing in in your browser. This window continues on its own.",
                tone = ContentTone.Secondary,
            )
        }
        // Both buttons only invoke the callbacks; reopening the browser or ending the attempt is
        // left entirely to the caller.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        ) {
            AppButton("Reopen Browser", onReopen, style = ButtonStyle.Secondary)
            AppButton("Cancel", onCancel, style = ButtonStyle.Quiet)
        }
    }
}
