package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.Arrive
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.LocalEntrances
import com.dordatro.desktop.ui.components.ProgressBar
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * Row content slot that draws nothing, for callers that need a RowScope body.
 */
internal val chromeRowLambda: @Composable RowScope.() -> Unit = {}

/**
 * The chrome every onboarding step shares: an ink-wash glow from the top-right corner, the
 * step dots and an optional quiet "Not Now" along the top, the step's content centred in the
 * middle, then the footer and the setup line at the bottom.
 */
@Composable
fun OnboardingFrame(
    step: Int,
    of: Int,
    /**
     * The setup progress line shown at the foot of the frame; null leaves its slot empty.
     */
    setup: OnboardingSetupLine?,
    onSkip: (() -> Unit)?,
    footerEnd: @Composable RowScope.() -> Unit,
    footerStart: (@Composable RowScope.() -> Unit)? = null,
    onReturn: (() -> Unit)? = null,
    footerNotes: List<String> = emptyList(),
    /**
     * How wide the footer's column may grow. Defaults to [DordatroSizes.onboardingContentMaxWidth].
     */
    contentMaxWidth: Dp = DordatroSizes.onboardingContentMaxWidth,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DordatroTheme.colors
    // A radial brush's radius is in pixels, not dp, so GLOW_RADIUS reaches proportionally less far
    // on a denser screen.
    val glow = Brush.radialGradient(
        colors = listOf(colors.inkWash.copy(alpha = GLOW_ALPHA), colors.surface.copy(alpha = 0f)),
        // An infinite x places the centre on the right edge, so the glow spreads from the top-right corner.
        center = Offset(Float.POSITIVE_INFINITY, 0f),
        radius = GLOW_RADIUS,
    )

    // Return (or the keypad's Enter) advances the step, but only when a destination was handed in;
    // otherwise the event passes through.
    val onKey: (KeyEvent) -> Boolean = { event ->
        val enter = event.key == Key.Enter || event.key == Key.NumPadEnter
        if (onReturn != null && enter && event.type == KeyEventType.KeyDown) {
            // Consumes the key so that no outer handler also acts on the same Return.
            onReturn()
            true
        } else {
            // Unhandled keys, key-ups and every key when no onReturn was given bubble on to the
            // parent.
            false
        }
    }

    // onKeyEvent only sees keys while focus sits inside this box, so Return advances only once
    // something in the step holds focus.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .background(glow)
            .onKeyEvent(onKey),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DordatroSpacing.xxxl, vertical = DordatroSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StepDots(step = step, of = of)
                // Pushes "Not Now" to the right edge while the dots stay left.
                Spacer(modifier = Modifier.weight(1f))
                if (onSkip != null) {
                    // Shown only when the caller passes onSkip; otherwise the top row holds just
                    // the dots.
                    AppButton(
                        text = "Not Now",
                        onClick = onSkip,
                        style = ButtonStyle.Quiet,
                    )
                }
            }

            // The step's content, centred, scrolling when it outgrows the space between the top
            // row and the footer.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = DordatroSpacing.xxxl)
                    .padding(top = DordatroSpacing.lg, bottom = DordatroSpacing.lg),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                content()
            }

            // The footer arrives once per step, as part of the frame.
            FrameFooter(step, contentMaxWidth, footerStart, footerEnd, footerNotes)

            // Always laid out, even when setup is null, so the content area above keeps the same
            // height across steps.
            SetupLine(setup = setup)
        }
    }
}

/**
 * The centred footer row plus its arrival. Keyed only on the step, so a recompose doesn't
 * replay the entrance.
 */
@Composable
private fun FrameFooter(
    step: Int,
    contentMaxWidth: Dp,
    footerStart: (@Composable RowScope.() -> Unit)?,
    footerEnd: @Composable RowScope.() -> Unit,
    notes: List<String>,
) {
    // Centred on the shared column width rather than pushed edge-to-edge.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = DordatroSpacing.xxxl), contentAlignment = Alignment.Center) {
        Arrive(key = "footer:$step", modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxWidth(), delayMillis = 360) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = DordatroSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An absent footerStart still gets an empty weighted row, so footerEnd stays
                    // pinned to the right edge either way.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = footerStart ?: {})
                    // Keeps a minimum gap between the two groups when footerStart grows wide.
                    Spacer(modifier = Modifier.width(DordatroSpacing.lg))
                    Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm), verticalAlignment = Alignment.CenterVertically) { footerEnd() }
                }
                // With no notes there is no column and no extra bottom padding, so the footer is
                // just the button row.
                if (notes.isNotEmpty()) {
                    // Notes stack one per line, flush right with the button row.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, end = 0.dp, bottom = DordatroSpacing.md),
                        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
                        horizontalAlignment = Alignment.End,
                    ) { notes.forEach { AppText(text = it, role = TextRole.Caption, tone = ContentTone.Secondary) } }
                }
            }
        }
    }
}

/**
 * The top-left step indicator: N capsules, done/current filled and the rest hairline — the
 * familiar pagination idiom.
 *
 * The current step's capsule plays a short grow-in when the step turns over. Honours
 * [LocalReduceMotion] and [LocalEntrances].
 */
@Composable
private fun StepDots(step: Int, of: Int) {
    val colors = DordatroTheme.colors
    // A row of identical capsules says nothing to assistive tech, so the strip names the position itself.
    val position = Strings.onboardingStep(step, of)
    // With reduced motion or entrances off, the dot starts full and doesn't animate.
    val rest = LocalReduceMotion.current || !LocalEntrances.current
    // Re-keyed on the step, so every turnover replays the grow.
    val grow = remember(step) { Animatable(if (rest) 1f else 0f) }
    // Also keyed on rest, so turning motion off mid-grow cancels the running animation and snaps
    // the dot full.
    LaunchedEffect(step, rest) {
        if (rest) {
            // Settle to full rather than leaving the dot empty.
            grow.snapTo(1f)
        } else {
            // Starts from 0 only on a fresh step; a restart with the same step continues from the
            // current value.
            grow.animateTo(1f, animationSpec = tween(durationMillis = 840, easing = DordatroMotion.settle))
        }
    }
    Row(
        modifier = Modifier.semantics { contentDescription = position },
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // of of zero or less draws no capsules, leaving only the spoken position.
        repeat(of) { index ->
            val current = index == step - 1
            Box(
                modifier = Modifier
                    .size(width = DordatroSizes.onboardingDotWidth, height = DordatroSizes.onboardingDotHeight)
                    .clip(RoundedCornerShape(50))
                    .background(colors.hairline),
            ) {
                // Steps are 1-based: every capsule up to and including the current one is filled.
                // For example, step 2 of 4 fills indices 0 and 1 and grows index 1. Step 0 fills
                // none, and a step above of fills all with none growing.
                if (index < step) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            // The grow leaves from the dot's left edge and ends at full width.
                            .graphicsLayer {
                                // Pivot on the left edge, vertically centred, so the scale
                                // stretches rightwards.
                                transformOrigin = TransformOrigin(0f, 0.5f)
                                // Only the current capsule follows the animation; earlier ones are
                                // always drawn at full width.
                                scaleX = if (current) grow.value else 1f
                            }
                            .clip(RoundedCornerShape(50))
                            .background(colors.ink),
                    )
                }
            }
        }
    }
}

/**
 * Stacks a step's content at a readable measure: width flows with the window up to the
 * onboarding cap.
 */
@Composable
fun OnboardingColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes before the cap, so its padding or size sits outside the capped
    // width.
    Column(
        modifier = modifier.widthIn(max = DordatroSizes.onboardingContentMaxWidth).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * The setup progress line at the foot of the frame: a caption, a bar and, until the work is
 * done, the percentage.
 */
@Composable
private fun SetupLine(setup: OnboardingSetupLine?) {
    // A fixed-height slot, so the footer above doesn't move when the line appears.
    Box(
        modifier = Modifier.fillMaxWidth().height(DordatroSizes.onboardingSetupLineHeight),
        contentAlignment = Alignment.Center,
    ) {
        // A null line leaves the slot blank but keeps its fixed height.
        if (setup != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    text = if (setup.done) "Dordatro is ready" else "Getting Dordatro ready",
                    role = TextRole.Caption,
                    tone = if (setup.done) ContentTone.Ok else ContentTone.Secondary,
                )
                ProgressBar(
                    fraction = setup.fraction,
                    modifier = Modifier.width(DordatroSizes.onboardingSetupBarWidth),
                )
                // Once done, the caption turns to the ready tone and the percentage drops out.
                if (!setup.done) {
                    // toInt truncates rather than rounds: 0.5 shows 50, and 0.999 shows 99. The
                    // text never reads 100 before done hides it.
                    AppText(
                        text = Strings.onboardingSetupPercent((setup.fraction * PERCENT).toInt()),
                        role = TextRole.Caption,
                        tone = ContentTone.Secondary,
                    )
                }
            }
        }
    }
}

private const val PERCENT = 100

/** Alpha of the ink wash at the glow's centre. */
private const val GLOW_ALPHA = 0.55f

/** How far the wash reaches in from the top-right corner. */
private const val GLOW_RADIUS = 900f
