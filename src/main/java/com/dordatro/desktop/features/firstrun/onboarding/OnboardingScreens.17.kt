package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.Arrive
import com.dordatro.desktop.ui.components.CaptionText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.ListeningDot
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.StaticMark
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.raisedCard
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

@Composable
@Suppress("ktlint:standard:function-naming")
private fun GettingReadyScreen(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    // Skipped files count as settled alongside ready ones, so failures still move the ring
    // forward.
    val ready = state.files.count { it.status == OnboardingFileStatus.READY || it.status == OnboardingFileStatus.FAILED }
    // The total includes files that are summarised rather than listed, and ready counts only
    // listed rows.
    val total = state.files.size + state.moreTotal
    val title =
        when {
            state.allDone -> "All ready"
            // allDone is checked first, so "Almost ready" appears only when it is false, some
            // files failed, and every counted file has settled.
            state.failedCount > 0 && ready == total -> "Almost ready"
            else -> "Getting your documents ready"
        }
    OnboardingFrame(state = state, onAction = onAction) {
        OnboardingColumn {
            Arrive("head") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ReadyRing(ready, total)
                    // The last-changed detail sits under the title.
                    Column(modifier = Modifier.padding(start = DordatroSpacing.down), verticalArrangement = Arrangement.spacedBy(DordatroSpacing.up)) {
                        AppText(title, role = TextRole.H1)
                        if (state.allDone) {
                            CaptionText("Everything's ready.")
                        } else {
                            // A bounded width keeps a long name from widening the screen.
                            LiveText(
                                state.latestLine,
                                Modifier.widthIn(max = DordatroSizes.embedLabelMaxWidth),
                            )
                        }
                    }
                }
            }
            if (state.waitingForAssets) {
                LiveText(
                    "Finishing setup first. Your documents follow straight after.",
                    tone = ContentTone.Secondary,
                )
            }
            // The raised drop card holds only the bounded, scrolling file list; only this inner
            // list scrolls, the rest of the screen stays in place.
            val listScroll = rememberScrollState()
            // Modifier order matters here. The height cap comes before verticalScroll, so the card
            // stops growing and its content scrolls inside it. The padding comes after the scroll,
            // so it moves with the content instead of framing a fixed viewport.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .raisedCard(
                            DordatroTheme.colors,
                            DordatroShapes.drop,
                            DordatroSizes.cornerDrop,
                        ).heightIn(max = DordatroSizes.onboardingReadyListMaxHeight)
                        .verticalScroll(listScroll)
                        .padding(DordatroSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
            ) {
                state.files.forEachIndexed { index, file ->
                    Arrive(file.path, stagger = staggerFor(index)) {
                        FileRow(file)
                    }
                }
                if (state.moreTotal > 0) MoreFilesLine(state.moreTotal)
            }
            AppText(
                if (state.sample) {
                    "These are sample documents. They work exactly like your own."
                } else {
                    "They live in your first Brain, called My Documents. You can rename it later."
                },
                role = TextRole.Reading,
                tone = ContentTone.Secondary,
            )
        }
    }
}

/** One file's row: the name at full strength, the status softer and in the column's right. */
@Composable
private fun FileRow(file: OnboardingFile) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = DordatroSpacing.sm, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        LiveText(
            file.path,
            Modifier.weight(1f),
        )
        Spacer(Modifier.width(DordatroSpacing.up))
        StatusText(file.status)
    }
}

/**
 * The status word and its mark: a static glyph for a settled outcome, the warm slow pulse for the
 * live middle state. No raw grey — Reading at Subtle weight is the legible quiet line.
 */
@Composable
private fun StatusText(status: OnboardingFileStatus) {
    val word =
        when (status) {
            OnboardingFileStatus.QUEUED -> "Waiting"
            // The three working stages read as one word to the user.
            OnboardingFileStatus.READING,
            OnboardingFileStatus.PLACING,
            OnboardingFileStatus.EMBEDDING,
            -> "Making searchable"
            OnboardingFileStatus.READY -> "Ready"
            OnboardingFileStatus.FAILED -> "Skipped"
        }
    when (status) {
        OnboardingFileStatus.READY -> ListeningDot(live = false, decorative = true)
        // Only settled outcomes get a still mark; every other status pulses.
        OnboardingFileStatus.FAILED -> StaticMark(null, decorative = true)
        else -> ListeningDot(live = true, decorative = true)
    }
    Spacer(Modifier.width(DordatroSpacing.hairline))
    AppText(word, role = TextRole.Reading, tone = ContentTone.Subtle)
}

/**
 * The ready ring: how much of the inbox is settled, as one quiet arc around a number.
 *
 * A determinate arc is the right shape for "twelve of fifty decided": it looks like a ring and
 * measures like one. The track is Separator gray; the settled sweep is Sage when everything
 * landed, Clay while it is still working.
 */
@Composable
private fun ReadyRing(
    ready: Int,
    total: Int,
) {
    // This is also true when both are zero, so an empty list shows Sage with an empty arc.
    val done = ready == total
    val colors = DordatroTheme.colors
    val accent = if (done) colors.sage else colors.clay
    // An empty list would divide by zero, so it draws no sweep instead. For example, 12 of 50
    // gives 0.24, a 86.4° sweep.
    val progress = if (total == 0) 0f else ready.toFloat() / total.toFloat()
    Box(modifier = Modifier.size(DordatroSizes.onboardingRingSize), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = Stroke(width = DordatroSizes.onboardingRingStroke.toPx(), cap = StrokeCap.Round)
            // Half the stroke width is inset on every side, so the stroke's outer edge stays
            // inside the canvas. For example, a 4px stroke on a 48px box gives an inset of 2 and a
            // 44px arc.
            val inset = DordatroSizes.onboardingRingStroke.toPx() / 2f
            val arc = Size(size.width - 2 * inset, size.height - 2 * inset)
            // The full track is drawn first so the progress arc paints over it. Both start at
            // -90°, the top of the ring.
            drawArc(
                color = colors.separatorGray,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arc,
                style = stroke,
            )
            drawArc(
                color = accent,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arc,
                style = stroke,
            )
        }
        // The centre shows the settled count, not a percentage, in the same colour as the arc.
        Text(
            text = ready.toString(),
            style = MaterialTheme.typography.headlineMedium,
            color = accent,
        )
    }
}
