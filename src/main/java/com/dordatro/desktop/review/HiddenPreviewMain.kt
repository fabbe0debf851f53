/*
 * Shows the hidden-details preview composables either in a window or as PNG files, depending on
 * whether the system property dordatro.review.out is set. Without it, main opens one Light-themed,
 * vertically scrolling window holding the details panel and the marker row. With it, main loops
 * over Light and Dark and calls write four times per appearance, so eight PNGs are produced. write
 * renders each composable offscreen inside DordatroTheme, encodes the result as PNG and saves it
 * under the output directory.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

fun main() {
    // Without the output directory property, this opens a window on the panel and the marker row
    // and writes no files.
    if (System.getProperty("dordatro.review.out") == null) {
        application {
            Window(onCloseRequest = ::exitApplication, title = "Hidden details preview") {
                DordatroTheme(appearance = Appearance.Light, accent = DordatroAccent.default) {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        HiddenPreviewMainSingletons.detailsPanel()
                        HiddenPreviewMainSingletons.markerRow()
                    }
                }
            }
        }
        return
    }
    // The property is read a second time here, and the message names the property to set if it is
    // absent.
    val outDir = File(requireNotNull(System.getProperty("dordatro.review.out")) { "set dordatro.review.out" })

    for (mode in listOf(Appearance.Light, Appearance.Dark)) {
        // The lowercased enum name becomes the file suffix, so Appearance.Dark gives
        // hidden-dark.png, hidden-people-dark.png and so on.
        val theme = mode.name.lowercase()

        write(File(outDir, "hidden-$theme.png"), width = 580, height = 626, mode) {
            HiddenPreviewMainSingletons.detailsPanel()
        }
        write(File(outDir, "hidden-people-$theme.png"), width = 580, height = 423, mode) {
            HiddenPreviewMainSingletons.detailsPanelPeople()
        }
        write(File(outDir, "hidden-numbers-$theme.png"), width = 580, height = 626, mode) {
            HiddenPreviewMainSingletons.detailsPanelNumbers()
        }
        write(File(outDir, "hidden-marker-$theme.png"), width = 620, height = 44, mode) {
            HiddenPreviewMainSingletons.markerRow()
        }
    }
}

private fun write(
    out: File,
    width: Int,
    height: Int,
    mode: Appearance,
    content: @Composable () -> Unit,
) {
    // With density 1, one dp is one pixel, so width 580 and height 626 give a 580 by 626 pixel
    // image.
    val image = renderComposeScene(
        width = width,
        height = height,
        density = Density(1f),
    ) {
        DordatroTheme(
            appearance = mode,
            accent = DordatroAccent.default,
        ) {
            // Content is pinned to the top-left, and any canvas it does not fill keeps the
            // transparent background.
            Box(Modifier.fillMaxSize().background(Color.Transparent), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }

    // encodeToData may return null, and requireNotNull then throws with this message instead of
    // writing an empty file.
    val data = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
    // This creates missing output directories; a path with no parent skips the step.
    out.parentFile?.mkdirs()
    out.writeBytes(data.bytes)
    println("wrote ${out.absolutePath} (${width}x${height})")
}
