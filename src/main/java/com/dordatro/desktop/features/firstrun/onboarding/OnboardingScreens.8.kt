package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.PopIn
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.raisedCard
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

@Composable
private fun TrialCard() {
    val colors = DordatroTheme.colors
    // Badge and copy side by side.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .raisedCard(colors, DordatroShapes.card, DordatroSizes.cornerCard)
                .padding(DordatroSpacing.xl),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trial badge pops in.
        PopIn("trial-badge", delayMillis = 600) {
            // The badge's fixed size sets the row's minimum height.
            Column(
                modifier =
                    Modifier
                        .size(DordatroSizes.trialBadge)
                        .background(DordatroTheme.colors.accent, DordatroShapes.control),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both lines sit on the accent fill, so they pass onAccent to stay readable
                // against it.
                AppText("14", role = TextRole.Heading, onAccent = true)
                AppText("days", role = TextRole.Locator, onAccent = true)
            }
        }
        // Weight 1f gives the copy whatever width the fixed-size badge leaves, so long facts wrap
        // inside the card instead of squeezing the badge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // The facts follow the badge's 600 ms delay in 90 ms steps (690, 780, 870), so they
            // appear top to bottom after it.
            AppText("Good to know", role = TextRole.Locator, tone = ContentTone.Secondary)
            // Each fact pops in on its own stagger.
            PrivacyLine(DordatroIcon.Ok, "No card needed. Nothing is charged.", popAfter = 690)
            PrivacyLine(DordatroIcon.Ok, "Use Google, Microsoft or email. One sign-in in your browser, then you come back here.", popAfter = 780)
            PrivacyLine(DordatroIcon.Ok, "If the trial ends, your documents and chats stay on this computer.", popAfter = 870)
        }
    }
}
