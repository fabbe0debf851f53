/*
 * Turns preview states into PNG snapshots for visual review. main loops over the two appearances
 * and, for each slug/state pair in TeamFlowPreview.owner and TeamFlowPreview.join, hands a screen
 * lambda to write. write renders that lambda offscreen inside Frame and saves the encoded bytes.
 * Frame applies the theme and the SplitPane chrome, so every snapshot shares the same layout and
 * size.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density

import com.dordatro.desktop.features.team.TeamJoinScreen
import com.dordatro.desktop.features.team.TeamJoinUiState
import com.dordatro.desktop.features.team.TeamOwnerSetupScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupUiState
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme

import java.io.File

import org.jetbrains.skia.EncodedImageFormat

/**
 * Renders every [TeamFlowPreview] screen × state × theme to PNG using
 * [renderComposeScene].
 *
 * The output directory is taken from the `dordatro.review.out` system property.
 */
@Composable
private fun Frame(
    appearance: Appearance,
    content: @Composable () -> Unit,
) {
    DordatroTheme(
        appearance = appearance,
        accent = DordatroAccent.default,
    ) {
        // firstVisible is fixed to true, so each image shows TeamFlowPreviewMain.sidebar beside
        // the screen content.
        SplitPane(
            firstVisible = true,
            modifier = Modifier.fillMaxSize(),
            first = TeamFlowPreviewMain.sidebar,
        ) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}

private fun write(
    out: File,
    appearance: Appearance,
    content: @Composable () -> Unit,
) {
    // The fixed 1238×779 size at density 1 maps one dp to one pixel, so every image has the same
    // dimensions and can be compared across runs.
    val image = androidx.compose.ui.renderComposeScene(
        width = 1238,
        height = 779,
        density = Density(1f),
    ) {
        Frame(appearance, content)
    }
    // encodeToData can return null; requireNotNull then throws IllegalArgumentException with this
    // message instead of writing anything.
    val data = requireNotNull(image.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)) {
        "Skia declined to encode the render"
    }
    // Creates any missing directories; parentFile is null for a bare relative name, and then
    // nothing is created.
    out.parentFile?.mkdirs()
    out.writeBytes(data.bytes)
    println("wrote ${out.absolutePath}")
}

fun main() {
    val outDir = File(
        requireNotNull(System.getProperty("dordatro.review.out")) { "set dordatro.review.out" },
    )

    for (appearance in listOf(Appearance.Light, Appearance.Dark)) {
        // The lowercased enum name becomes the file suffix, e.g. Dark gives
        // teamflow-owner-<slug>-dark.png.
        val theme = appearance.name.lowercase()

        // Owner flow
        for ((slug, state) in TeamFlowPreview.owner) {
            write(
                out = File(outDir, "teamflow-owner-$slug-$theme.png"),
                appearance = appearance,
                content = { TeamOwnerSetupScreen(state = state, onAction = { }) },
            )
        }

        // Join flow
        for ((slug, state) in TeamFlowPreview.join) {
            write(
                out = File(outDir, "teamflow-join-$slug-$theme.png"),
                appearance = appearance,
                content = { TeamJoinScreen(state = state, onAction = { }) },
            )
        }
    }
}
