/*
 * Renders the settings shell with fixed, inert inputs, either as PNG files or in a live desktop
 * window. main reads one system property to choose between the two. When the property is set,
 * render composes SettingsFrame off-screen for each listed pane and appearance and writes each
 * bitmap into that directory. Otherwise a window hosts the same SettingsFrame. SettingsFrame wraps
 * SettingsScreen in the theme and a split pane, with empty callbacks and preset state from
 * SettingsPreview. Panes driven by their own view models get a fixed two-line text page instead.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.SettingsScreen
import com.dordatro.desktop.features.settings.PrivacySettingsScreen
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.features.settings.SupportInfo
import com.dordatro.desktop.features.settings.SupportSettingsScreen
import com.dordatro.desktop.features.settings.SyncSettingsScreen
import com.dordatro.desktop.features.settings.SyncSettingsUiState
import com.dordatro.desktop.features.settings.UpdatesSection
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FormPage
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/**
 * Review-only launcher that renders Settings the way the running app does.
 *
 * This is not app code. With the `dordatro.review.out` system property set it
 * writes one PNG per pane into that directory; without it, it opens a live
 * window.
 */

/** Stands in for a pane whose contents come from its own view model. */
@Composable
private fun Placeholder(name: String) {
    // The page holds two secondary-tone texts: the pane name line, and a caption below it. No
    // state is read, so a given name always draws the same page.
    FormPage {
        AppText(
            "$name \u2014 composed from its own view model, not in this host.",
            tone = ContentTone.Secondary,
        )
        AppText(
            "The frame above is what SPEC-030 changed; this pane's contents are unchanged.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
    }
}

/**
 * The window content a reviewer looks at: the themed settings shell in a split
 * pane.
 *
 * Kept separate from the application frame so [renderComposeScene] can render
 * it off-screen.
 */
@Composable
fun SettingsFrame(
    pane: SettingsPane,
    appearance: Appearance = Appearance.Light,
    sync: SyncSettingsUiState = SettingsPreview.sync,
) {
    // The theme gets the same appearance value that SettingsScreen receives below, so the two
    // always match. The accent is always the default one.
    DordatroTheme(
        appearance = appearance,
        accent = DordatroAccent.default,
    ) {
        // The settings shell fills the second pane; all callbacks are no-ops.
        SplitPane(
            true,
            Modifier.fillMaxSize(),
            first = {},
        ) {
            // A full-size box anchored at the top start pins the settings screen to the upper-left
            // of the second pane instead of centring it.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Every change and action callback is empty, so no value passed here changes after
                // an interaction. Text scale 1 and reduce-motion off keep the layout at its
                // baseline.
                SettingsScreen(
                    pane = pane,
                    onPaneChange = {},
                    onDone = {},
                    textScale = 1f,
                    onTextScaleChange = { _ -> },
                    reduceMotion = false,
                    onReduceMotionChange = { _ -> },
                    confirmQuit = true,
                    onConfirmQuitChange = {},
                    appearance = appearance,
                    onAppearanceChange = {},
                    accent = DordatroAccent.default,
                    onAccentChange = {},
                    privacyPane = {
                        PrivacySettingsScreen(
                            enabled = false,
                            installId = null,
                            onEnabledChange = {},
                        )
                    },
                    supportPane = {
                        SupportSettingsScreen(
                            info = SupportInfo(
                                email = ProductMetadata.CURRENT.supportEmail,
                                helpUrl = ProductMetadata.CURRENT.helpUrl,
                                versionLine = "Preview",
                                logAvailable = false,
                            ),
                            onWriteEmail = {},
                            onOpenHelp = {},
                            onShowLog = {},
                        )
                    },
                    syncPane = {
                        SyncSettingsScreen(
                            state = sync,
                            onAction = {},
                            devicesState = SettingsPreview.syncDevices,
                            onDevicesAction = {},
                        )
                    },
                    // These render from their own view models, so this host
                    // shows a placeholder in their place. Updates sits inside the
                    // settings screen's own page, so it shows the fixed update state.
                    aiPane = { Placeholder("AI") },
                    planPane = { Placeholder("Plan & Billing") },
                    updatesPane = { UpdatesSection(SettingsPreview.updates) {} },
                    downloadsPane = { Placeholder("Downloads") },
                    subtitle =
                        when (pane) {
                            // This when has no else branch, so it compiles only while it covers
                            // every SettingsPane value. A new pane needs its own subtitle line
                            // here.
                            SettingsPane.Appearance -> "How Dordatro looks and reads. Changes apply as you make them."
                            SettingsPane.Privacy -> "What Dordatro sends to help fix problems, and how to turn it off."
                            SettingsPane.Support -> "How to reach us, and what to send when something goes wrong."
                            SettingsPane.Updates -> "Which version you are on, and how new ones arrive."
                            SettingsPane.Downloads -> "What this version needs, what is here, and how to fetch the rest."
                            SettingsPane.Sync -> "Move your knowledge between your own devices, end-to-end encrypted."
                            // The AI subtitle is built by Strings.askRouteBadge from a fixed route
                            // label rather than written as a literal sentence, so its wording
                            // follows that helper.
                            SettingsPane.Ai -> Strings.askRouteBadge("OpenAI \u00b7 GPT-4o mini")
                            SettingsPane.PlanBilling -> "Your Dordatro account, your plan, and what you have bought."
                        },
                )
            }
        }
    }
}

/** Renders one settings pane off-screen and writes it to [out]. */
private fun render(
    out: File,
    pane: SettingsPane,
    appearance: Appearance,
    sync: SyncSettingsUiState = SettingsPreview.sync,
) {
    // Each call composes a fresh scene at 1280 by 800 pixels with density 1. One dp maps to one
    // pixel, so the PNG matches the window's 1280 by 800 dp size at scale 1.
    val bitmap =
        renderComposeScene(width = 1280, height = 800, density = Density(1f)) {
            SettingsFrame(pane = pane, appearance = appearance, sync = sync)
        }
    // encodeToData may return null. requireNotNull turns that into an IllegalArgumentException
    // carrying this message, which stops main before any later panes are written.
    val encoded =
        requireNotNull(bitmap.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode the render" }
    // mkdirs creates the output directory when it is missing. Its result is ignored, so a failure
    // to create the directory only surfaces when writeBytes throws.
    out.parentFile?.mkdirs()
    // writeBytes replaces any existing file of the same name, so a rerun overwrites the earlier
    // images.
    out.writeBytes(encoded.bytes)
    println("wrote ${out.absolutePath}")
}

/**
 * main has two modes and returns from the first, so a single run never both writes files and opens
 * a window.
 */
fun main() {
    // getProperty yields null when the property is absent, which selects the window path below.
    val outDir = System.getProperty("dordatro.review.out")
    if (outDir != null) {
        // The renders run one after another, and an exception in any of them skips the rest. The
        // numbered names make a sorted listing follow the settings order. The dark variants cover
        // only privacy and appearance.
        render(File(outDir, "settings-1-appearance.png"), SettingsPane.Appearance, Appearance.Light)
        render(File(outDir, "settings-2-ai.png"), SettingsPane.Ai, Appearance.Light)
        render(File(outDir, "settings-3-plan.png"), SettingsPane.PlanBilling, Appearance.Light)
        render(File(outDir, "settings-4-sync.png"), SettingsPane.Sync, Appearance.Light)
        // This is the only call that overrides sync, passing syncStart in place of the default
        // SettingsPreview.sync. It produces the 4b image beside the regular sync image.
        render(
            File(outDir, "settings-4b-sync-start.png"),
            SettingsPane.Sync,
            Appearance.Light,
            sync = SettingsPreview.syncStart,
        )
        render(File(outDir, "settings-5-updates.png"), SettingsPane.Updates, Appearance.Light)
        render(File(outDir, "settings-6-downloads.png"), SettingsPane.Downloads, Appearance.Light)
        render(File(outDir, "settings-7-privacy.png"), SettingsPane.Privacy, Appearance.Light)
        render(File(outDir, "settings-7-privacy-dark.png"), SettingsPane.Privacy, Appearance.Dark)
        // Without a number, this name sorts after all the numbered files, because the digits sort
        // before letters.
        render(File(outDir, "settings-dark.png"), SettingsPane.Appearance, Appearance.Dark)
        // Returning here keeps the window code below from running, so main ends once every file is
        // written.
        return
    }

    // application blocks until exitApplication runs. Closing the window calls it.
    application {
        // The window opens at the same 1280 by 800 size as the rendered images and stays above
        // other windows.
        Window(
            onCloseRequest = ::exitApplication,
            title = "Dordatro — Settings",
            state = rememberWindowState(width = 1280.dp, height = 800.dp),
            alwaysOnTop = true,
        ) {
            // The window shows the appearance pane in the light default with the default sync
            // state. The pane is a constant here and onPaneChange does nothing, so the shown pane
            // never changes.
            SettingsFrame(pane = SettingsPane.Appearance)
        }
    }
}
