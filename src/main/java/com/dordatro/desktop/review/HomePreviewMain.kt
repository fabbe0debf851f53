package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.dordatro.desktop.features.home.HomeScreen
import com.dordatro.desktop.features.home.HomeUiState
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme

import java.io.File

import org.jetbrains.skia.EncodedImageFormat

/**
 * Developer-only preview harness: renders the real [HomeScreen] inside the
 * [com.dordatro.desktop.ui.components.SplitPane] chrome.
 *
 * ## Headless capture
 *
 * Set `-Delephas.review.out=<dir>` and the home feed is rendered via [renderComposeScene] into PNG files,
 * one full-size and one small pane per non-system appearance.
 *
 * Without the property, the home feed opens in a real window for poking at.
 */

/** The home feed inside the split-pane chrome. */
@Composable
internal fun HomePreviewFrame(appearance: Appearance = Appearance.Light, state: HomeUiState = HomePreview.home) {
    DordatroTheme(appearance, DordatroAccent.default) {
        SplitPane(
            true,
            Modifier.fillMaxSize(),
            first = HomePreviewMainSingletons.sidebar,
            second = {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    HomeScreen(
                        state = state,
                        onBrainClick = {},
                        onNewBrainClick = {},
                        lastQuestions = HomePreview.lastQuestions,
                        jobs = HomePreview.jobs,
                        now = HomePreview.AT,
                    )
                }
            },
        )
    }
}

/** Renders one frame headlessly and writes it to [out] as PNG. */
private fun render(
    out: File,
    appearance: Appearance,
    state: HomeUiState = HomePreview.home,
    width: Int = 1238,
    height: Int = 824,
) {
    // density 1.0: the canvas is in baseline px, so `X.dp` is X Skia px.
    val image = renderComposeScene(width, height, Density(1f)) { HomePreviewFrame(appearance, state) }
    // encodeToData returns null when Skia cannot encode, and requireNotNull turns that into an
    // exception before any file is written.
    val data = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
    // parentFile is null for a bare file name; the mkdirs result is ignored, so a directory that
    // cannot be created surfaces as a failure in writeBytes.
    out.parentFile?.mkdirs()
    out.writeBytes(data.bytes)
    // Both the encoded data and the image are closed only after writeBytes has used the bytes.
    data.close()
    image.close()
    println("wrote ${out.absolutePath} (${width}x${height})")
}

fun main() {
    // A null value means no capture directory, so the interactive window opens instead.
    val target = System.getProperty("dordatro.review.out")
    if (target != null) {
        // System is skipped, so each remaining appearance yields two files, e.g. home-light.png
        // and home-small-light.png for Light.
        for (pane in Appearance.entries.filter { it != Appearance.System }) {
            // Full-size pane with the default state.
            render(File(target, "home-${pane.name.lowercase()}.png"), appearance = pane)
            // Smaller window with the reduced state.
            render(
                File(target, "home-small-${pane.name.lowercase()}.png"),
                appearance = pane,
                state = HomePreview.small,
                width = 960,
                height = 660,
            )
        }
    } else {
        // application blocks until the window's close request calls exitApplication.
        application {
            // The window is sized like the default capture, 1238x824 dp, which at the capture's
            // density 1.0 is 1238x824 px.
            Window(
                onCloseRequest = ::exitApplication,
                title = "Dordatro // home feed preview",
                state = rememberWindowState(
                    size = DpSize(
                        1238.dp,
                        824.dp,
                    ),
                ),
            ) { HomePreviewFrame(Appearance.Light) }
        }
    }
}
