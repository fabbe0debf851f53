package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.application
import com.dordatro.desktop.features.ask.AskChatsSidebar
import com.dordatro.desktop.features.ask.AskScreen
import com.dordatro.desktop.features.ask.AskUiState
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import javax.swing.SwingUtilities

// Distance of the scroll pointer from the right edge of the scene.
private const val EDGE = 60f
private const val SETTLE_FRAMES = 8
private const val FRAME_NANOS = 16_000_000L
private const val TO_THE_TOP = 120
private const val MIDDLE_NOTCHES = 30
private const val BOTTOM_NOTCHES = 160

@Composable
fun AskPreviewFrame(
    state: AskUiState = AskPreview.done,
    appearance: Appearance = Appearance.Light,
) {
    DordatroTheme(appearance, DordatroAccent.default) {
        SplitPane(
            firstVisible = true,
            modifier = Modifier.fillMaxSize(),
            first = {
                PreviewSidebar(AskPreview.shell) {
                    AskChatsSidebar(
                        threads = AskPreview.threads,
                        selectedThreadId = state.selectedThreadId,
                        onAction = {},
                    )
                }
            },
            second = {
                Box(modifier = Modifier.fillMaxSize()) {
                    // The no-op callbacks make the preview ignore input, so the shown state is
                    // fixed.
                    AskScreen(
                        state,
                        {},
                        {},
                        {},
                    )
                }
            },
        )
    }
}

/**
 * Renders a scene and writes it to [out] as a PNG.
 *
 * The frame size is given in whole units and multiplied by [density], so the
 * rendered image always has integral pixel dimensions.
 */
private fun render(out: File, state: AskUiState, appearance: Appearance, height: Int = 759, density: Int = 1) {
    val width = 1238

    val image = renderComposeScene(
        width = width * density,
        height = height * density,
        density = Density(density.toFloat()),
    ) { AskPreviewFrame(state, appearance) }

    // encodeToData returns null when encoding fails. This turns that into an exception instead of
    // an empty file.
    val png = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
    // parentFile is null for a bare file name, and mkdirs does nothing when the directory already
    // exists.
    out.parentFile?.mkdirs()
    out.writeBytes(png.bytes)
    println("wrote ${out.absolutePath} (${width * density}x${height * density})")
}

/**
 * Scrolls the scene all the way to the top, then [wheel] notches down, and
 * renders the result to [out].
 *
 * Time is advanced by a fixed frame interval after every step so that
 * animations have a chance to settle before the final frame is taken.
 */
private fun renderScrolled(out: File, state: AskUiState, appearance: Appearance, wheel: Int) {
    // At 2x the scrolled shots are 2476×1518 pixels. EDGE is measured in these pixels.
    val density = 2
    val width = 1238 * density
    val height = 759 * density

    val scene =
        ImageComposeScene(
            width = width,
            height = height,
            density = Density(density.toFloat()),
            content = { AskPreviewFrame(state, appearance) },
        )

    try {
        // One clock is shared by every settle() call and the final render, so frame time only
        // increases. For example, wheel = 160 gives 281 settle() calls × 8 frames × 16 ms, or
        // 35,968 ms of scene time.
        var nanos = 0L
        // Renders a few frames with an advancing clock.
        fun settle() {
            repeat(SETTLE_FRAMES) {
                nanos += FRAME_NANOS
                // These intermediate frames only advance animations and are never saved. Each
                // image is closed at once to release its native memory.
                scene.render(nanos).close()
            }
        }

        settle()
        // Up to the top first, then down by the requested number of notches.
        val notches = List(TO_THE_TOP) { -1f } + List(wheel) { 1f }
        // Scrolling up TO_THE_TOP notches before scrolling down makes the shot independent of
        // where the content first lays out, provided 120 notches reach the top. Negative deltas
        // scroll up and positive ones scroll down.
        notches.forEach { notch ->
            scene.sendPointerEvent(
                PointerEventType.Scroll,
                Offset(width - EDGE, height / 2f),
                scrollDelta = Offset(0f, notch),
            )
            settle()
        }

        // This reuses the last settled time without advancing it, so the saved frame matches the
        // last settled one.
        scene.render(nanos).use { image ->
            val png = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
            out.parentFile?.mkdirs()
            out.writeBytes(png.use { it.bytes })
        }
    } finally {
        // This always releases the scene, even when rendering or encoding throws.
        scene.close()
    }
    println("wrote ${out.absolutePath} (${width}x${height})")
}

fun main() {
    val outDir = System.getProperty("dordatro.review.out")
    // Without the output property, this opens an interactive window and writes no files.
    if (outDir == null) {
        application(content = AskPreviewMainSingletons.applicationContent)
        return
    }

    // Every scene renders on the event thread: the scrolled ones need it, and a scene rendered on
    // another thread meanwhile races the snapshot changes applied there.
    for (appearance in listOf(Appearance.Light, Appearance.Dark)) SwingUtilities.invokeAndWait {
        // The lowercase enum name becomes the file suffix, such as "light" or "dark".
        val theme = appearance.name.lowercase()

        // The working state at several elapsed times.
        render(File(outDir, "ask-working-1s-$theme.png"), AskPreview.working(elapsedMs = 1_200), appearance)
        render(File(outDir, "ask-working-3s-$theme.png"), AskPreview.working(elapsedMs = 3_200), appearance)
        render(File(outDir, "ask-working-4s-$theme.png"), AskPreview.working(elapsedMs = 4_400), appearance)
        render(File(outDir, "ask-working-5s-$theme.png"), AskPreview.working(elapsedMs = 5_600), appearance)
        render(File(outDir, "ask-done-$theme.png"), AskPreview.done, appearance)
        render(File(outDir, "ask-sources-$theme.png"), AskPreview.sourcesOpen, appearance)
        render(File(outDir, "ask-stopped-$theme.png"), AskPreview.stopped, appearance)
        render(File(outDir, "ask-limit-upgrade-$theme.png"), AskPreview.limitUpgrade, appearance)
        render(File(outDir, "ask-trial-used-up-$theme.png"), AskPreview.trialUsedUp, appearance)
        render(File(outDir, "ask-reopened-$theme.png"), AskPreview.reopened, appearance)
        render(File(outDir, "ask-empty-$theme.png"), AskPreview.empty, appearance)
        render(File(outDir, "ask-long-question-$theme.png"), AskPreview.longQuestion, appearance)
        render(File(outDir, "ask-table-$theme.png"), AskPreview.table, appearance)
        render(File(outDir, "ask-table-numbers-$theme.png"), AskPreview.tableNumbers, appearance)
        render(File(outDir, "ask-chart-bars-$theme.png"), AskPreview.chartBars, appearance)
        render(File(outDir, "ask-chart-line-$theme.png"), AskPreview.chartLine, appearance)
        render(File(outDir, "ask-comparison-$theme.png"), AskPreview.comparison, appearance)
        render(File(outDir, "ask-groups-$theme.png"), AskPreview.groups, appearance)
        // Typography shots are taller and rendered at 2x.
        render(File(outDir, "ask-typography-$theme.png"), AskPreview.typography, appearance, height = 960, density = 2)
        render(File(outDir, "ask-typography-sources-$theme.png"), AskPreview.typographySources, appearance, height = 960, density = 2)

        // Three spots in the same long answer, then the bold-lines answer and
        // a live draft.
        run {
            fun out(place: String) = File(outDir, "ask-long-$place-$theme.png")

            val longChat = AskPreview.longChat
            renderScrolled(
                out("top"),
                longChat, appearance, wheel = 0,
            )
            renderScrolled(
                out("middle"),
                longChat, appearance, wheel = MIDDLE_NOTCHES,
            )
            renderScrolled(
                out("bottom"),
                longChat, appearance, wheel = BOTTOM_NOTCHES,
            )
            renderScrolled(
                out("bold-lines"),
                AskPreview.boldLines, appearance, wheel = 0,
            )
            renderScrolled(
                out("typing"),
                AskPreview.longChatTyping, appearance, wheel = BOTTOM_NOTCHES,
            )
        }

        render(File(outDir, "ask-helpDocsPrompt-$theme.png"), AskPreview.helpDocsPrompt, appearance)
    }
}
