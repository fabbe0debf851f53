package com.dordatro.desktop.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

fun main() {
    // Stops with a message before anything renders when the output directory property is missing.
    val outDir = File(requireNotNull(System.getProperty("dordatro.review.out")) { "set dordatro.review.out" })

    // Every preview is written once per appearance, and the lowercased enum name becomes the file
    // suffix, so Light gives "hidden-light.png".
    for (mode in listOf(Appearance.Light, Appearance.Dark)) {
        val theme = mode.name.lowercase()

        write(File(outDir, "hidden-$theme.png"), width = 580, height = 626, mode) {
            BrainNameCollisionPreview()
        }
        write(File(outDir, "hidden-people-$theme.png"), width = 580, height = 423, mode) {
            BrainSharingPeoplePreview()
        }
        write(File(outDir, "hidden-numbers-$theme.png"), width = 580, height = 626, mode) {
            BrainDeleteNumbersPreview()
        }
        // The marker's modifier width matches the scene width, so the strip fills the 620-pixel
        // image.
        write(File(outDir, "hidden-marker-$theme.png"), width = 620, height = 44, mode) {
            SourcesCutOffMarker(
                shown = 5,
                totalCount = 12,
                totalFiles = 4,
                modifier = Modifier.width(620.dp),
            )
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
    // With density 1, one dp is one pixel, so the PNG is exactly width by height pixels.
    val image = renderComposeScene(
        width = width,
        height = height,
        density = Density(1f),
    ) {
        DordatroTheme(
            appearance = mode,
            accent = DordatroAccent.Default,
        ) {
            Box(Modifier.fillMaxSize().background(Color.Transparent), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }

    // Encoding can return null; failing here avoids writing an empty file.
    val data = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
    // Creates a missing output directory. A bare file name has no parent, so nothing is created.
    out.parentFile?.mkdirs()
    out.writeBytes(data.bytes)
    println("wrote ${out.absolutePath} (${width}x${height})")
}
