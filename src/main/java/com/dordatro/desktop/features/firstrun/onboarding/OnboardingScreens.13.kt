package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.Arrive
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.InlineIcon
import com.dordatro.desktop.ui.components.PulseOnce
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
private fun WelcomeScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    // Integer division, so any remainder of screenContent is dropped. Items arrive at 0, s, 2s and
    // 3s.
    val stagger = MotionDuration.screenContent / 3

    OnboardingFrame {
        Row(
            modifier = Modifier.widthIn(max = DordatroSizes.onboardingWelcomeMaxWidth).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xxxl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each Arrive on this screen needs its own key.
                Arrive(key = "brand") { BrandLockup() }
                Arrive(key = "headline", delayMs = stagger) {
                    SerifHeadline(stringResource(Res.string.ob_welcome_headline_line1), stringResource(Res.string.ob_welcome_headline_line2))
                }
                Arrive(key = "lede", delayMs = stagger * 2) { Lede() }
                Arrive(key = "privacy", delayMs = stagger * 3) { PrivacyCard() }
            }
            // Uses the same 2s delay as the lede, so the photo panel and the lede arrive together.
            Arrive(key = "film", modifier = Modifier.weight(1.35f), delayMs = stagger * 2) { PhotoPanel() }
        }
    }
}

@Composable
private fun Lede() {
    Text(
        stringResource(Res.string.ob_welcome_intro),
        style = DordatroTypography.body,
        color = DordatroColors.textSoft,
    )
}

@Composable
private fun PrivacyCard() {
    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = 460.dp).accentLeftRule().padding(DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PrivacyLine(DordatroIcon.Shield, stringResource(Res.string.ob_welcome_privacy_on_device), popAfter = 0)
        // Half a screen-content duration, so the second icon pulses after the first.
        PrivacyLine(DordatroIcon.Cloud, stringResource(Res.string.ob_welcome_privacy_no_analytics), popAfter = MotionDuration.screenContent / 2)
    }
}

@Composable
private fun PrivacyLine(icon: DordatroIcon, text: String, popAfter: Int = 0) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        PulseOnce(play = true, delayMs = popAfter) { InlineIcon(icon, ContentTone.Ok) }
        Text(
            text,
            style = DordatroTypography.small,
            color = DordatroColors.textSoft,
        )
    }
}

@Composable
internal fun AddDocumentsScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    OnboardingFrame(
        content = {
            ScreenHeader(
                kicker = stringResource(Res.string.ob_add_kicker),
                title = stringResource(Res.string.ob_add_title),
                subtitle = stringResource(Res.string.ob_add_subtitle),
            )

            Row(Modifier.fillMaxWidth().widthIn(max = DordatroSizes.onboardingPathCardsMaxWidth), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row evenly between the two zones.
                DropZone(Modifier.weight(1f)) { onAction(OnboardingAction.PickFiles) }
                FolderZone(Modifier.weight(1f)) { onAction(OnboardingAction.PickFolder) }
            }

            Box(Modifier.fillMaxWidth().widthIn(max=DordatroSizes.onboardingMaxWidth).accentLeftRule().padding(DordatroSpacing.md)) {
                Text(
                    text = stringResource(Res.string.ob_add_friendly),
                    style = DordatroTypography.small,
                    color = DordatroColors.textSoft,
                )
            }
        },
        footer = {
            AppButton(text = "Back", onClick = { onAction(OnboardingAction.Back) }, style = ButtonStyle.Quiet)
            PulseOnce(play = state.canContinue) {
                // canContinue drives both the pulse and enabled, so the button only pulses once it
                // can be pressed.
                AppButton(text = "Continue", onClick = { onAction(OnboardingAction.Continue) }, style = ButtonStyle.Primary, enabled = state.canContinue)
            }
        },
    )
}

@Composable
private fun PathCard(title: String, hint: String, icon: DordatroIcon, modifier: Modifier, onClick: () -> Unit) {
    // Snap-lift like the wordmark: an instant release on press (like any well-made
    // button), then a soft overshoot settle can even pull it *slightly up* before
    // it eases back. The overshoot lives in the settle animation, not the gesture,
    // so repeat clicks stay responsive.
    val interaction = remember { MutableInteractionSource() }
    // This is the same source handed to clickable, which shows no ripple (indication = null), so
    // press feedback comes only from the lift and the icon color.
    val pressed by interaction.collectIsPressedAsState()
    var releaseLift by remember { mutableFloatStateOf(0f) }
    // Press wins over releaseLift. Negative values lift the card, since translationY grows
    // downward. -1.4 is in dp and is converted at the graphicsLayer.
    val liftTarget = when {
        pressed -> -1.4f
        releaseLift != 0f -> releaseLift
        else -> 0f
    }
    val lift by animateFloatAsState(
        targetValue = liftTarget,
        animationSpec = if (pressed) {
            snap() // press → instantly lifted: no perceptible delay
        } else {
            // Ease-out with overshoot, with x = t - 1: f(0) = 0 and f(1) = 1, but f rises slightly
            // above 1 late in the curve (t = 0.9 gives about 1.002), so the card settles a touch
            // past its target before easing back.
            tween(MotionDuration.buttonPress, easing = { val x = it - 1f; 1f + x * x * (1.36f * x + 0.36f) })
        },
        finishedListener = { value -> if (!pressed && liftTarget != 0f && value == liftTarget) releaseLift = 0f },
    )

    // Both shadows come before graphicsLayer in the chain, so only the surface, border and content
    // move with the lift while the shadows stay in place. The shadow alphas are 0x0F (about 6%
    // black) and 0x08 (about 3%).
    Column(
        modifier = modifier
            .dropShadow(RoundedCornerShape(16.dp)) {
                radius = 31.5f
                offset = Offset(0f, 3f.dp.toPx())
                spread = 0f
                color = Color(0x0F000000)
            }
            .dropShadow(RoundedCornerShape(16.dp)) {
                radius = 8f
                offset = Offset(0f, 1f.dp.toPx())
                spread = 0f
                color = Color(0x08000000)
            }
            .hoverSurface()
            .graphicsLayer { translationY = lift.dp.toPx() }
            .dashedBorder(cornerRadius = 16.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = {
                releaseLift = -1.4f
                onClick()
            })
            .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.sheetSection),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm - 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // snap() makes the accent color switch in the same frame as the snapped lift, with no
        // fade.
        val iconColor by animateColorAsState(
            targetValue = if (pressed) DordatroColors.accentDeep else DordatroColors.text,
            animationSpec = snap(),
        )
        SoftIcon(icon, Modifier.size(DordatroSizes.pathCardIcon), color = iconColor)
        Text(title, style = DordatroTypography.bodyStrong)
        Text(
            hint,
            style = DordatroTypography.caption,
            color = DordatroColors.textSoft,
            textAlign = TextAlign.Center,
        )
    }
}
