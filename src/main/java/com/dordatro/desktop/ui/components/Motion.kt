package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.LocalReduceMotion
import kotlinx.coroutines.delay

/**
 * Small motion primitives. Each reads [LocalReduceMotion] and, when it is set, snaps
 * ([Animatable.snapTo]) or holds still instead of animating.
 */
/**
 * Whether the [Arrive], [PulseOnce] and [PopIn] entrances play at all. Defaults to `true`; a
 * subtree that provides `false` shows its content at rest.
 */
val LocalEntrances: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Gentle opacity reveal on screen arrival. [key] re-fires it when the subject changes.
 */
@Composable
fun Appear(key: Any, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val reduceMotion = LocalReduceMotion.current
    // Starting at 1 under reduce-motion avoids a transparent first frame before the effect runs.
    val alpha = remember(key) { Animatable(if (reduceMotion) 1f else 0f) }
    LaunchedEffect(key, reduceMotion) {
        if (reduceMotion) alpha.snapTo(1f) else alpha.animateTo(1f, tween(180))
    }
    Box(modifier.graphicsLayer { this.alpha = alpha.value }) { content() }
}

/**
 * The prefix of [full] revealed left to right over [durationMs] at a linear pace; [full] may keep
 * growing while the reveal runs. Reduce-motion shows it whole.
 */
@Composable
fun rememberRevealedText(
    full: String,
    enabled: Boolean = !LocalReduceMotion.current,
    durationMs: Int = 600,
): String {
    // Returning before remember means toggling enabled discards the Animatable, so re-enabling
    // restarts the reveal from zero.
    if (!enabled) return full
    val revealed = remember { Animatable(0f) }
    LaunchedEffect(full, durationMs) {
        // When the text only grows, the reveal continues from its current position, and a fresh
        // tween of durationMs covers the remaining characters.
        if (full.length < revealed.value) revealed.snapTo(0f) // shorter text restarts the reveal
        revealed.animateTo(full.length.toFloat(), tween(durationMillis = durationMs, easing = LinearEasing))
    }
    val shown by revealed.asState()
    // The fraction is truncated, so 2.7 characters shows 2.
    return takeWhole(full, shown.toInt())
}

/** [text] clipped to about [count] chars, backing up off a split surrogate pair so a
 *  supplementary character never tears apart mid-reveal. */
private fun takeWhole(text: String, count: Int): String {
    var end = count.coerceIn(0, text.length)
    // A split pair backs off one char. For "a😀b" with count 2, end drops to 1 and "a" is returned.
    if (end < text.length && end >= 1 && text[end - 1].isHighSurrogate()) end -= 1
    return text.substring(0, end)
}

/**
 * A newly arriving surface: opacity plus a small rising settle. Reduce-motion, or
 * [LocalEntrances] off, shows it in place.
 *
 * [key] re-fires it when the arriving subject changes; [delayMillis] staggers several arrivals.
 */
@Composable
fun Arrive(
    key: Any,
    modifier: Modifier = Modifier,
    delayMillis: Int = 0,
    content: @Composable () -> Unit,
) {
    val still = LocalReduceMotion.current || !LocalEntrances.current
    val progress = remember(key) { Animatable(if (still) 1f else 0f) }
    // Keying on still means turning motion off mid-animation snaps the surface to rest.
    LaunchedEffect(key, still) {
        if (still) progress.snapTo(1f)
        else progress.animateTo(1f, tween(durationMillis = 420, delayMillis = delayMillis))
    }
    Box(
        modifier.graphicsLayer {
            alpha = progress.value
            // The surface starts 14 px lower and rises to 0. At progress 0.5 it sits 7 px low.
            translationY = (1f - progress.value) * 14f
        },
    ) { content() }
}

/**
 * A single 4 % scale pulse on its element, as an acknowledgment beat. Plays when [trigger] turns
 * `true`, and does **not** repeat while it stays true; rearm it by letting [trigger] drop back to
 * `false` first. Reduce-motion, or [LocalEntrances] off, holds the element still.
 */
@Composable
fun PulseOnce(
    trigger: Boolean,
    modifier: Modifier = Modifier,
    delayMillis: Int = 0,
    content: @Composable () -> Unit,
) {
    val still = LocalReduceMotion.current || !LocalEntrances.current
    // There is no key, so the scale survives trigger changes, and each pulse starts from the
    // current scale.
    val scale = remember { Animatable(1f) }
    LaunchedEffect(trigger, still) {
        if (trigger && !still) {
            // The delay comes before both steps, so the pulse waits once and then runs in 320 ms
            // total.
            if (delayMillis > 0) delay(delayMillis.toLong())
            scale.animateTo(1.04f, tween(durationMillis = 160))
            scale.animateTo(1f, tween(durationMillis = 160))
        }
    }
    Box(
        modifier.graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
        },
    ) { content() }
}

/**
 * A scale-and-fade pop-in from 40 % size on the [DordatroMotion.settle] easing. Reduce-motion, or
 * [LocalEntrances] off, shows it at rest.
 *
 * [key] re-fires it when the subject changes; [delayMillis] holds the element transparent first.
 */
@Composable
fun PopIn(
    key: Any,
    modifier: Modifier = Modifier,
    delayMillis: Int = 0,
    content: @Composable () -> Unit,
) {
    val still = LocalReduceMotion.current || !LocalEntrances.current
    val progress = remember(key) { Animatable(if (still) 1f else 0f) }
    LaunchedEffect(key, still) {
        if (still) {
            progress.snapTo(1f)
        } else {
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 380,
                    delayMillis = delayMillis,
                    easing = DordatroMotion.settle,
                ),
            )
        }
    }
    Box(
        modifier.graphicsLayer {
            // Scale maps progress 0 to 0.4, 0.5 to 0.7 and 1 to full size.
            val s = 0.4f + 0.6f * progress.value
            scaleX = s
            scaleY = s
            alpha = progress.value
        },
    ) { content() }
}
