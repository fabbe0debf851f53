/*
 * Composables that show feedback to the user: a one-line status row with an icon chosen by kind
 * and optional trailing buttons, spinning and dial progress indicators, a linear bar, a banner, a
 * bordered warning note, and centered loading and empty states. None of them keeps state. Each
 * call rebuilds from its parameters, with colors taken from DordatroTheme.colors and spacing and
 * sizes from the design objects. Several attach liveRegion semantics so that accessibility
 * services announce changes to their text. No call order is needed between them.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Feedback primitives: status lines, progress indicators, banners, empty and
 * loading states, and the consequence note.
 */

@Composable
fun StatusLine(
    kind: StatusKind,
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    // Optional second trailing action (rendered before the × dismiss).
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
    // Errors announce assertively by default; everything else politely.
    announceAssertively: Boolean = kind == StatusKind.Error,
    // Optional dismiss ×, shown only when both label and callback are given.
    dismissLabel: String? = null,
    onDismiss: (() -> Unit)? = null,
) {
    // Both the label and the callback must be non-null. Passing only one hides the × and also
    // leaves the text unstretched below.
    val dismissible = dismissLabel != null && onDismiss != null
    // Progress and Info share the secondary tone. Warn and Error get the same Warning icon below
    // and differ only by this tone.
    val tone = when (kind) {
        StatusKind.Progress, StatusKind.Info -> ContentTone.Secondary
        StatusKind.Ok -> ContentTone.Ok
        StatusKind.Warn -> ContentTone.Warn
        StatusKind.Error -> ContentTone.Error
    }
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = DordatroSpacing.xs).semantics {
            // An assertive region interrupts current speech. By default only Error does so, unless
            // the caller overrides announceAssertively.
            liveRegion = if (announceAssertively) LiveRegionMode.Assertive else LiveRegionMode.Polite
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (kind) {
            // Progress shows the indeterminate ring at the small icon size, so it takes the same
            // footprint as the static icons of the other kinds.
            StatusKind.Progress -> ProgressRing(DordatroSizes.iconSizeSmall)
            StatusKind.Info -> StatusIcon(DordatroIcon.Info, tone)
            StatusKind.Ok -> StatusIcon(DordatroIcon.Check, tone)
            StatusKind.Warn, StatusKind.Error -> StatusIcon(DordatroIcon.Warning, tone)
        }
        Spacer(Modifier.width(DordatroSpacing.sm))
        // With fill = dismissible, a dismissible line stretches the text so the × lands at the
        // row's right edge. Otherwise the weight only caps the text, which can shrink to its
        // content so the buttons follow it directly.
        AppText(text, modifier = Modifier.weight(1f, fill = dismissible), role = TextRole.Caption, tone = tone)
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.width(DordatroSpacing.sm))
            AppButton(actionLabel, onClick = onAction, style = ButtonStyle.Quiet)
        }
        // Unlike the primary action, no spacer is placed before the secondary button.
        if (secondaryActionLabel != null && onSecondaryAction != null) {
            AppButton(secondaryActionLabel, onClick = onSecondaryAction, style = ButtonStyle.Quiet)
        }
        if (dismissible) {
            // The !! operators cannot throw here, because dismissible already checked both values
            // for null.
            AppIconButton(
                icon = DordatroIcon.Close,
                contentDescription = dismissLabel!!,
                onClick = onDismiss!!,
            )
        }
    }
}

/**
 * The icon is decorative, with a null contentDescription. Its meaning is carried by the
 * neighbouring text inside the live region.
 */
@Composable
private fun StatusIcon(icon: DordatroIcon, tone: ContentTone) {
    Icon(
        icon.vector,
        contentDescription = null,
        modifier = Modifier.size(DordatroSizes.iconSizeSmall),
        tint = tone.color(),
    )
}

/** Indeterminate progress ring. */
@Composable
fun ProgressRing(size: Dp = DordatroSizes.iconSize, modifier: Modifier = Modifier) {
    // No progress value is given, so the indicator animates indefinitely. The 2.dp stroke stays
    // fixed whatever size is passed.
    val c = DordatroTheme.colors
    CircularProgressIndicator(
        modifier = modifier.size(size),
        color = c.ink,
        strokeWidth = 2.dp,
        trackColor = c.hairline,
    )
}

/**
 * Determinate ring with a centered title label. The fraction is clamped to 0..1, so 1.4 draws a
 * full ring and -0.2 an empty one. When ok is true, the arc uses signalOk instead of ink.
 */
@Composable
fun ProgressDial(fraction: Float, label: String, modifier: Modifier = Modifier, ok: Boolean = false) {
    val c = DordatroTheme.colors
    // The Box and the ring both use the onboardingReadyRing size, so the label is centered inside
    // the ring's own bounds.
    Box(modifier.size(DordatroSizes.onboardingReadyRing), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = Modifier.size(DordatroSizes.onboardingReadyRing),
            color = if (ok) c.signalOk else c.ink,
            strokeWidth = DordatroSizes.onboardingReadyRingStroke,
            trackColor = c.hairline,
        )
        AppText(label, role = TextRole.Title)
    }
}

/**
 * A null fraction selects the indeterminate bar. A non-null fraction selects the determinate one.
 */
@Composable
fun ProgressBar(fraction: Float?, modifier: Modifier = Modifier, fillWidth: Boolean = false) {
    val c = DordatroTheme.colors
    val semantics = Modifier.semantics {
        // Accessibility sees a value clamped to the 0..1 range, so 0.5 is reported as halfway and
        // 1.3 as complete.
        progressBarRangeInfo = if (fraction == null) {
            ProgressBarRangeInfo.Indeterminate
        } else {
            ProgressBarRangeInfo(fraction.coerceIn(0f, 1f), 0f..1f)
        }
    }
    // The caller's modifier comes first. fillWidth replaces the fixed progressBarWidth rather than
    // combining with it.
    val width = if (fillWidth) modifier.fillMaxWidth() else modifier.width(DordatroSizes.progressBarWidth)
    // The same combined modifier goes to both branches, so the width and semantics are identical
    // whichever indicator is drawn.
    val target = width.then(semantics)
    if (fraction != null) {
        LinearProgressIndicator(
            progress = { fraction },
            modifier = target,
            color = c.ink,
            trackColor = c.hairline,
        )
    } else {
        LinearProgressIndicator(modifier = target, color = c.ink, trackColor = c.hairline)
    }
}

/** A full-width status banner with optional detail, progress and actions. */
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    fraction: Float? = null,
    busy: Boolean = false,
    actions: @Composable (() -> Unit)? = null,
) {
    val c = DordatroTheme.colors
    Column(
        modifier.fillMaxWidth().background(c.surfaceRaised),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes the leftover width, which leaves the actions at their
            // natural size on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
                LiveText(text)
                detail?.let { AppText(it, role = TextRole.Caption, tone = ContentTone.Secondary) }
                // The bar appears only while busy. With busy true and fraction null, it shows an
                // indeterminate moving bar.
                if (busy) {
                    ProgressBar(fraction)
                }
            }
            // The spacer is added only when actions exist, so a banner without actions has no
            // trailing gap.
            actions?.let {
                Spacer(Modifier.width(DordatroSpacing.md))
                Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
                    it()
                }
            }
        }
        // The divider sits under the padded row, separating the banner from the content below it.
        AppDivider()
    }
}

/**
 * States the consequence of a destructive action in words, in the error tone.
 */
@Composable
fun ConsequenceNote(text: String, modifier: Modifier = Modifier) {
    val c = DordatroTheme.colors
    // Clipping before the background keeps the fill inside the rounded pane shape. The border is
    // drawn on the same shape in signalError.
    Row(
        modifier
            .fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(c.surfaceCard)
            .border(DordatroSizes.hairline, c.signalError, DordatroShapes.pane)
            .padding(DordatroSpacing.md),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        // The icon is decorative, so only the text is read out. Top alignment keeps the icon level
        // with the first line of wrapped text.
        Icon(
            DordatroIcon.Warning.vector,
            contentDescription = null,
            modifier = Modifier.size(DordatroSizes.iconSize),
            tint = c.signalError,
        )
        AppText(text, role = TextRole.Body, tone = ContentTone.Error)
    }
}

/** Centered loading state with the progress ring. */
@Composable
fun LoadingState(text: String, modifier: Modifier = Modifier) {
    // The column fills the available space. spacedBy with CenterVertically groups the ring and
    // text with md gaps and centers the group vertically.
    Column(
        modifier.fillMaxSize().padding(DordatroSpacing.xxl).semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProgressRing()
        AppText(text, role = TextRole.Reading, tone = ContentTone.Secondary, align = TextAlign.Center)
    }
}

/**
 * Centered placeholder that stacks an optional mark, a title, a body capped at dialogNarrow width,
 * a button row and a footnote. Each optional part is skipped when it is null.
 */
@Composable
fun EmptyState(
    title: String,
    body: String?,
    modifier: Modifier = Modifier,
    ctaLabel: String? = null,
    onCta: (() -> Unit)? = null,
    mark: (@Composable () -> Unit)? = null,
    announce: Boolean = false,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    footnote: String? = null,
) {
    // Announced politely only when the caller asks for it.
    val base = modifier.fillMaxSize().padding(DordatroSpacing.xxl)
    // Without announce, no live region is added, so the state appears silently.
    val target = if (announce) base.semantics { liveRegion = LiveRegionMode.Polite } else base
    Column(
        target,
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The caller-supplied mark, when given, is drawn above the title.
        mark?.invoke()
        AppText(title, role = TextRole.Display, align = TextAlign.Center)
        body?.let {
            AppText(
                it,
                modifier = Modifier.widthIn(max = DordatroSizes.dialogNarrow),
                role = TextRole.Reading,
                tone = ContentTone.Secondary,
                align = TextAlign.Center,
            )
        }
        // The secondary button is checked inside this block. If ctaLabel or onCta is null, the
        // secondary action is hidden as well.
        if (ctaLabel != null && onCta != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                AppButton(ctaLabel, onClick = onCta, style = ButtonStyle.Primary)
                // Optional secondary action beside the primary one.
                if (secondaryLabel != null && onSecondary != null) {
                    AppButton(secondaryLabel, onClick = onSecondary)
                }
            }
        }
        // Helper line under the actions.
        footnote?.let { AppText(it, role = TextRole.Caption, tone = ContentTone.Secondary, align = TextAlign.Center) }
    }
}
