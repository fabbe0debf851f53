/*
 * Shows the onboarding film above a numbered caption that follows its playback. WelcomeFilm loads
 * an animated and a still asset for the current light or dark theme and shows the animation when
 * there is one, or else the still. The animation's onFrame callback stores the playback position
 * in state, and Caption maps that position to one of three steps. The position starts at zero, so
 * step 1 shows until a frame is reported, and it stays there when only the still is shown.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dordatro.desktop.ui.components.AnimatedImage
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.StillImage
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/** Aspect ratio of the film plates, locked so they never crop. */
private const val FILM_ASPECT = 1.4634147f

/**
 * The caption thresholds below are whole percentages of the film's length, compared with the
 * integer percent computed in Caption.
 */
private const val PERCENT = 100
private const val CAPTION_2_AT = 27 // % where step 2 lands
private const val CAPTION_3_AT = 57 // % where step 3 lands

/**
 * Welcome film: the animated plates (or the still when no animation is
 * available), followed by a numbered caption derived from the playback
 * position.
 */
@Composable
fun WelcomeFilm(modifier: Modifier = Modifier) {
    val mode = DordatroTheme.colors.isDark
    // Keying remember on the dark flag reloads both assets when the theme switches, so the plates
    // match the palette.
    val animated = remember(mode) { FilmAssets.load(mode) }
    val still = remember(mode) { FilmAssets.loadStill(mode) }
    // Not keyed on the theme, so the last reported position survives a theme switch.
    var position by remember { mutableIntStateOf(0) }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // There is no else branch: when both assets are null, only the caption is drawn, and it
        // stays on step 1.
        when {
            animated != null -> AnimatedImage(
                animated,
                "A lease mentions Jane Doe. Before the question reaches the AI, her name is swapped for Person 1. The answer you see has her real name back and points to page 4 of the lease.",
                modifier = Modifier.fillMaxWidth().aspectRatio(FILM_ASPECT),
                onFrame = { position = it },
                fallback = still?.let {
                    {
                        // The fallback is built only when a still exists; otherwise null is
                        // passed.
                        StillImage(
                            it,
                            "A lease mentions Jane Doe. Before the question reaches the AI, her name is swapped for Person 1. The answer you see has her real name back and points to page 4 of the lease.",
                        )
                    }
                },
            )
            // No animation available: show the still on its own.
            still != null -> StillImage(
                still,
                "A lease mentions Jane Doe. Before the question reaches the AI, her name is swapped for Person 1. The answer you see has her real name back and points to page 4 of the lease.",
                modifier = Modifier.fillMaxWidth().aspectRatio(FILM_ASPECT),
            )
        }
        // Each onFrame update changes position, which recomposes the caption.
        Caption(positionMillis = position)
    }
}

/** Numbered caption for the step the film has reached. */
@Composable
private fun Caption(positionMillis: Int) {
    // Film runs for 12 seconds.
    val percent = positionMillis * PERCENT / 12000
    // Integer division truncates: 4000 ms gives 4000*100/12000 = 33, which is step 2, and 7000 ms
    // gives 58, which is step 3. Positions past 12000 ms stay on step 3.
    val (index, text) = when {
        percent < CAPTION_2_AT ->
            1 to "You ask about a document stored on this computer."
        percent < CAPTION_3_AT ->
            2 to "Names are hidden before the AI sees the passage."
        else -> 3 to "You get the answer, the real name, and the exact line."
    }
    // The row height comes from a design constant, not from the caption text.
    Row(
        Modifier.height(DordatroSizes.onboardingFilmCaptionHeight),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText("$index", role = TextRole.Caption, tone = ContentTone.Ink)
        AppText(text, role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}
