/*
 * Draws the team screens filled with TeamPreview data, either offscreen as PNG files or in a
 * desktop window. Every screen goes through Frame, which applies the theme and puts
 * TeamPreviewMain.sidebar beside the content. TeamSectionFrame picks the screen for a TeamSection,
 * and TeamJoinFrame and TeamOwnerSetupFrame cover the join and owner-setup screens. When the
 * output property is set, main renders the frames one after another at WIDTH by HEIGHT into that
 * directory. Otherwise it opens a single window.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.features.team.TeamAiPolicyScreen
import com.dordatro.desktop.features.team.TeamAuditScreen
import com.dordatro.desktop.features.team.TeamBrainsScreen
import com.dordatro.desktop.features.team.TeamDevicesScreen
import com.dordatro.desktop.features.team.TeamMembersScreen
import com.dordatro.desktop.features.team.TeamOverviewScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupUiState
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/** Split-pane frame: the team sidebar next to the selected section. */
@Composable
private fun Frame(appearance: Appearance, content: @Composable () -> Unit) {
    DordatroTheme(appearance, DordatroAccent.default) {
        // The sidebar pane is always visible. The content fills the other pane, pinned top-left,
        // so a screen shorter than the pane leaves empty space below instead of being centred.
        SplitPane(
            firstVisible = true,
            modifier = Modifier.fillMaxSize(),
            first = TeamPreviewMain.sidebar,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart, content = { content() })
        }
    }
}

@Composable
fun TeamSectionFrame(section: TeamSection, appearance: Appearance = Appearance.Light) =
    Frame(appearance) {
        // Each screen gets a no-op callback, so clicks in the preview change no state.
        when (section) {
            TeamSection.OVERVIEW -> TeamOverviewScreen(TeamPreview.overview, {})
            TeamSection.MEMBERS -> TeamMembersScreen(TeamPreview.members) {}
            TeamSection.BRAINS -> TeamBrainsScreen(TeamPreview.brains) {}
            TeamSection.DEVICES -> TeamDevicesScreen(TeamPreview.devices) {}
            TeamSection.AI_POLICY -> TeamAiPolicyScreen(TeamPreview.aiPolicy, {})
            TeamSection.AUDIT -> TeamAuditScreen(TeamPreview.audit, {})
            // Recovery and billing render nothing in this frame.
            TeamSection.RECOVERY, TeamSection.BILLING -> Unit
        }
    }

@Composable
fun TeamJoinFrame(appearance: Appearance = Appearance.Light) =
    Frame(appearance) { TeamPreviewMain.joinScreen() }

@Composable
fun TeamOwnerSetupFrame(
    state: TeamOwnerSetupUiState = TeamPreview.ownerSetup,
    appearance: Appearance = Appearance.Light,
) = Frame(appearance) { TeamOwnerSetupScreen(state) {} }

/** Render one team section to a PNG at a fixed logical size, offscreen. */
private fun render(out: File, section: TeamSection, appearance: Appearance = Appearance.Light) {
    // Density(1f) makes one logical unit one pixel, so the image is exactly 1280 by 820 pixels.
    val image = renderComposeScene(
        width = WIDTH,
        height = HEIGHT,
        density = Density(1f),
        content = { TeamSectionFrame(section, appearance) },
    )
    // A null encode result throws IllegalArgumentException. That ends main, so none of the later
    // files are written.
    val data = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
    // For a bare file name parentFile is null and no directory is made. Otherwise mkdirs also
    // creates any missing parents of the output directory.
    out.parentFile?.mkdirs()
    // An existing file with the same name is overwritten.
    out.writeBytes(data.bytes)
    println("wrote ${out.absolutePath}")
}

/**
 * This follows the same steps as render but takes any composable. Content is not wrapped in Frame
 * here, so callers pass a whole frame such as TeamJoinFrame.
 */
private fun renderFrame(out: File, content: @Composable () -> Unit) {
    val image = renderComposeScene(width = WIDTH, height = HEIGHT, density = Density(1f), content = { content() })
    val data = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
    out.parentFile?.mkdirs()
    out.writeBytes(data.bytes)
    println("wrote ${out.absolutePath}")
}

// Logical render size in pixels.
private const val WIDTH = 1280
private const val HEIGHT = 820

/**
 * With `-Delephas.review.out=<dir>` writes one PNG per team section and frame; without it opens
 * a window for interactive inspection.
 */
fun main() {
    // The property read here is dordatro.review.out. Its value names the output directory, and a
    // relative path resolves against the working directory.
    val out = System.getProperty("dordatro.review.out")
    if (out != null) {
        // The numbered prefixes make the section images sort in this order.
        render(File(out, "team-1-overview.png"), TeamSection.OVERVIEW)
        render(File(out, "team-2-members.png"), TeamSection.MEMBERS)
        render(File(out, "team-3-brains.png"), TeamSection.BRAINS)
        render(File(out, "team-4-devices.png"), TeamSection.DEVICES)
        render(File(out, "team-5-ai-policy.png"), TeamSection.AI_POLICY)
        render(File(out, "team-6-audit.png"), TeamSection.AUDIT)
        // One dark-mode render.
        render(File(out, "team-dark.png"), TeamSection.MEMBERS, Appearance.Dark)
        // Join and owner-setup frames.
        renderFrame(File(out, "team-7-join.png")) { TeamJoinFrame() }
        // The two setup files differ only in the state passed. The confirm state is given
        // explicitly, and the recovery image uses the same state as the frame's default.
        renderFrame(File(out, "team-8-setup-confirm.png")) { TeamOwnerSetupFrame(TeamPreview.ownerSetupConfirm) }
        renderFrame(File(out, "team-9-setup-recovery.png")) {
            TeamOwnerSetupFrame(TeamPreview.ownerSetup)
        }
    } else {
        application {
            Window(onCloseRequest = ::exitApplication) {
                // Interactive mode shows only the overview section in the light appearance.
                // Closing the window exits the application.
                Frame(Appearance.Light) { TeamOverviewScreen(TeamPreview.overview, {}) }
            }
        }
    }
}
