package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.ElephantMark
import com.dordatro.desktop.ui.components.InlineIcon
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.TrialBadge
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Mark and name share one vertically centred line, with small spacing between them.
 */
internal val brandRowLambda: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        ElephantMark(size = DordatroSizes.onboardingBrandMark)
        AppText("Dordatro", role = TextRole.Title)
    }
}

/**
 * heading() semantics lets screen readers jump between screen titles. The other Display titles in
 * this file use the same modifier for the same reason.
 */
internal val askHeadingLambda: @Composable () -> Unit = {
    AppText("Ask your documents anything.", role = TextRole.Display, modifier = Modifier.semantics { heading() })
}

internal val ledeLambda: @Composable () -> Unit = { Lede() }

internal val privacyCardLambda: @Composable () -> Unit = { PrivacyCard() }

/**
 * The film stretches to the full width its parent allows.
 */
internal val welcomeFilmLambda: @Composable () -> Unit = { WelcomeFilm(Modifier.fillMaxWidth()) }

internal val addFolderLambda: @Composable () -> Unit = {
    AppText("Add a folder you work from", role = TextRole.Display, modifier = Modifier.semantics { heading() })
}

internal val readingTextLambda: @Composable () -> Unit = {
    AppText(
        "Dordatro reads it and answers from your own documents, with the source for every answer.",
        role = TextRole.Reading,
        tone = ContentTone.Secondary,
    )
}

/**
 * Vertical centring lines the small icon up with the caption text beside it.
 */
internal val privacyRowLambda: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        InlineIcon(DordatroIcon.Ok, tone = ContentTone.Ok)
        AppText("Stays on this computer. Encrypted. Remove any time.", role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}

internal val createAccountLambda: @Composable () -> Unit = {
    AppText("Create your free account to start asking", role = TextRole.Display, modifier = Modifier.semantics { heading() })
}

/**
 * Secondary tone keeps this supporting text visually below the Display heading above it.
 */
internal val trialTextLambda: @Composable () -> Unit = {
    AppText(
        "7-day free trial, no card. Dordatro needs an account to answer your questions.",
        role = TextRole.Reading,
        tone = ContentTone.Secondary,
    )
}

internal val trialCardLambda: @Composable () -> Unit = { TrialCard() }

internal val trialBadgeLambda: @Composable () -> Unit = { TrialBadge() }
