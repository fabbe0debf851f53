package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The calm trial counter on the sign-up: a pill with a thin ink outline
 * showing the length of the free trial.
 *
 * It reads as a counter to look at, not a state to manage. There is no
 * countdown this early: a trial the user hasn't started yet has no clock.
 */
@Composable
internal fun TrialBadge(modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    // The clip comes before the background so the ink wash fills only the pill, and the border
    // reuses the pill shape so its outline follows the clipped edge.
    Column(
        modifier = modifier
            .size(DordatroSizes.onboardingTrialBadge)
            .clip(DordatroShapes.pill)
            .background(colors.inkWash)
            .border(DordatroSizes.hairline, colors.ink, DordatroShapes.pill),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The figure and its label are separate texts so the number can take the larger Display
        // role while both keep the ink tone.
        AppText("7", role = TextRole.Display, tone = ContentTone.Ink)
        AppText("days free", role = TextRole.Locator, tone = ContentTone.Ink)
    }
}
