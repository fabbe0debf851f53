/*
 * Renders the brain screens with fixed preview data, either to PNG files or in a desktop window.
 * main checks one system property: if it is set, every frame is drawn off-screen through render
 * and written to that directory, and the program returns without a window. If it is not set, a
 * window shows the directory and files frames side by side. Each public frame function wraps one
 * screen in Frame, which supplies the theme and the shared sidebar.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dordatro.desktop.features.brains.BrainDetailScreen
import com.dordatro.desktop.features.brains.BrainDirectoryScreen
import com.dordatro.desktop.features.documents.DocumentsSection
import com.dordatro.desktop.features.documents.DocumentsUiState
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.DordatroTokens
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/**
 * Applies the given appearance with the default accent. It then lays out a split pane whose first
 * pane, always visible, holds BrainsPreviewMainSingletons.sidebar, and whose second pane fills its
 * space with content.
 */
@Composable
private fun Frame(appearance: Appearance, content: @Composable () -> Unit) {
    DordatroTheme(appearance = appearance, accent = DordatroAccent.default) {
        SplitPane(
            firstVisible = true,
            modifier = Modifier.fillMaxSize(),
            first = BrainsPreviewMainSingletons.sidebar,
            second = { Box(modifier = Modifier.fillMaxSize()) { content() } },
        )
    }
}

/**
 * The directory screen with BrainsPreview.directory; onAction is a no-op, so clicks change
 * nothing.
 */
@Composable
fun BrainsDirectoryFrame(appearance: Appearance = Appearance.Light) =
    Frame(appearance) {
        BrainDirectoryScreen(
            state = BrainsPreview.directory,
            onAction = {},
        )
    }

/**
 * A tab of the brain page. [empty] points the same screen at a brain
 * with nothing in it — the shape of a new brain.
 */
@Composable
fun BrainPageFrame(
    appearance: Appearance = Appearance.Light,
    tab: Int = 0,
    empty: Boolean = false,
) =
    Frame(appearance) {
        // now is fixed to BrainsPreview.AT, so time-dependent text is the same on every
        // render.
        BrainDetailScreen(
            brainId = BrainsPreview.tonyBrains.first().id,
            brains = BrainsPreview.tonyBrains,
            brainsContent = ContentState.Loaded,
            documentsState = if (empty) DocumentsUiState(content = ContentState.Empty) else BrainsPreview.tonyFiles,
            onDocumentsAction = {},
            onAskBrain = {},
            onAskDocument = {},
            chats = if (empty) emptyList() else BrainsPreview.tonyChats,
            pinnedChats = BrainsPreview.tonyPinned,
            now = BrainsPreview.AT,
            initialTab = tab,
        )
    }

/**
 * Shows the documents section on its own, outside the brain page, fed by BrainsPreview.files.
 */
@Composable
fun BrainFilesFrame(appearance: Appearance = Appearance.Light) =
    Frame(appearance) { DocumentsSection(state = BrainsPreview.files, onAction = {}) }

/**
 * Renders [content] off-screen, 1238 px wide and [height] px tall, and
 * writes it to [out] as a PNG.
 */
private fun render(out: File, height: Int = 824, content: @Composable () -> Unit) {
    // Density(1f) makes one dp equal one pixel, so 1238 matches the 620 + 618 dp columns of the
    // window in main.
    val image = renderComposeScene(width = 1238, height = height, density = Density(1f)) {
        content()
    }
    // encodeToData may return null; requireNotNull then throws, which stops main before any later
    // renders.
    val bytes = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) {
        "Skia declined to encode the render"
    }
    // Creates missing output directories; a path with no parent gives a null parentFile, and this
    // step is skipped.
    out.parentFile?.mkdirs()
    // Replaces any existing file of the same name.
    out.writeBytes(bytes.bytes)
    println("wrote ${out.absolutePath} (1238x$height)")
}

fun main() {
    // Only the presence of this property selects headless mode; its value is the output directory.
    val outDir = System.getProperty("dordatro.review.out")
    if (outDir != null) {
        val dir = File(outDir)
        render(File(dir, "brains-1-directory.png")) { BrainsDirectoryFrame(Appearance.Light) }
        render(File(dir, "brains-1-directory-dark.png")) { BrainsDirectoryFrame(Appearance.Dark) }
        // Brain page shots use 810 px height instead of the default 824.
        render(File(dir, "brains-2-chats.png"), 810) { BrainPageFrame(Appearance.Light, tab = 0) }
        render(File(dir, "brains-2-chats-dark.png"), 810) { BrainPageFrame(Appearance.Dark, tab = 0) }
        // The file names tie initialTab index 2 to the files tab and 0 to the chats tab.
        render(File(dir, "brains-2-files.png"), 810) { BrainPageFrame(Appearance.Light, tab = 2) }
        render(File(dir, "brains-2-files-dark.png"), 810) { BrainPageFrame(Appearance.Dark, tab = 2) }
        // Uses the default tab 0 with empty documents and chats, while pinned chats stay filled.
        render(File(dir, "brains-2-empty.png"), 810) { BrainPageFrame(Appearance.Light, empty = true) }
        // Builds Frame directly, because BrainsDirectoryFrame always uses BrainsPreview.directory
        // and this shot needs BrainsPreview.scale.
        render(File(dir, "brains-3-scale.png"), 810) {
            Frame(Appearance.Light) {
                BrainDirectoryScreen(
                    state = BrainsPreview.scale,
                    onAction = {},
                )
            }
        }
        // Repeats the dark directory view at 810 px rather than the 824 px used for
        // brains-1-directory-dark.png.
        render(File(dir, "brains-dark.png"), 810) { BrainsDirectoryFrame(Appearance.Dark) }
        // Returns so the interactive window never opens in this mode.
        return
    }
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Brains preview (review)",
        ) {
            Row {
                // Together the 620 dp and 618 dp columns give the same 1238 width as the PNGs.
                Column(Modifier.width(620.dp).fillMaxSize().background(DordatroTokens.colors.bgPage)) {
                    BrainsDirectoryFrame()
                }
                Column(Modifier.width(618.dp).fillMaxSize().background(DordatroTokens.colors.bgPage)) {
                    BrainFilesFrame()
                }
            }
        }
    }
}
