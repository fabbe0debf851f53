/*
 * Builds the Settings screen from a column of tab rows, one per SettingsPane entry, and a page
 * area whose title and content follow the selected pane. The screen keeps no settings state of its
 * own. Each control shows the value passed in and reports a change only through its matching
 * callback, so the caller must feed the new value back before a control moves. The Appearance page
 * is built here from those values. Every other page is a composable slot supplied by the caller.
 * Adding a SettingsPane entry needs a branch in the page switch, icon and label before it
 * compiles.
 */
package com.dordatro.desktop.app.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.Badge
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.ListRow
import com.dordatro.desktop.ui.components.PaneFrame
import com.dordatro.desktop.ui.components.ReadingSpecimen
import com.dordatro.desktop.ui.components.Segment
import com.dordatro.desktop.ui.components.SegmentedBar
import com.dordatro.desktop.ui.components.SwitchRow
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.AccentChoice
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.FormPage
import com.dordatro.desktop.ui.components.SettingRow
import com.dordatro.desktop.ui.components.ToolbarBand
import com.dordatro.desktop.ui.components.escapeDismisses
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes

import kotlin.math.abs
import kotlin.math.roundToInt

/** The Settings destination: a left nav and a form page per section. */
@Composable
fun SettingsScreen(
    pane: SettingsPane,
    onPaneChange: (SettingsPane) -> Unit,
    onDone: () -> Unit,
    textScale: Float,
    onTextScaleChange: (Float) -> Unit,
    reduceMotion: Boolean,
    onReduceMotionChange: (Boolean) -> Unit,
    confirmQuit: Boolean,
    onConfirmQuitChange: (Boolean) -> Unit,
    appearance: Appearance,
    onAppearanceChange: (Appearance) -> Unit,
    accent: DordatroAccent,
    onAccentChange: (DordatroAccent) -> Unit,
    aiPane: @Composable () -> Unit,
    planPane: @Composable () -> Unit,
    syncPane: @Composable () -> Unit,
    updatesPane: @Composable () -> Unit,
    downloadsPane: @Composable () -> Unit,
    privacyPane: @Composable () -> Unit,
    /** The Support page. */
    supportPane: @Composable () -> Unit = {},
    /** A line shown under the page title. */
    subtitle: String? = null,
    /** A download waiting on you: its row carries an attention marker. */
    downloadsNeedAttention: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Escape closes Settings.
            .escapeDismisses(onDone),
    ) {
        // PaneFrame takes the row list as its list slot and the page as its trailing content
        // lambda.
        PaneFrame(
            list = {
                for (section in SettingsPane.entries) {
                    // Only the Downloads row is marked, and only when a download needs attention.
                    val attention: (@Composable () -> Unit)? =
                        if (section == SettingsPane.Downloads && downloadsNeedAttention) {
                            { Badge("Needs attention", BadgeTone.Signal) }
                        } else {
                            // A null trailing slot leaves every other row, and the Downloads row
                            // when nothing needs attention, with no trailing content.
                            null
                        }
                    // Remember the click so it stays stable across recompositions.
                    val select = remember(onPaneChange, section) { { onPaneChange(section) } }
                    // The selected flag compares enum entries, so exactly one row is highlighted:
                    // the one equal to pane. Role.Tab exposes each row as a tab to accessibility
                    // services.
                    ListRow(
                        title = label(section),
                        leadingIcon = icon(section),
                        trailing = attention,
                        selected = section == pane,
                        onClick = select,
                        role = Role.Tab,
                    )
                }
            },
        ) {
            // The page title, then the chosen section's page.
            Column(modifier = Modifier.fillMaxSize()) {
                // The title comes from the same label function as the list rows, so a row's text
                // and its page title always match.
                ToolbarBand(
                    title = label(pane),
                    subtitle = subtitle,
                    titleRole = TextRole.Display,
                )
                // This when covers every SettingsPane entry, so the page area is never left empty
                // for a valid pane.
                when (pane) {
                    SettingsPane.Appearance -> AppearancePane(
                        textScale = textScale,
                        onTextScaleChange = onTextScaleChange,
                        reduceMotion = reduceMotion,
                        onReduceMotionChange = onReduceMotionChange,
                        confirmQuit = confirmQuit,
                        onConfirmQuitChange = onConfirmQuitChange,
                        appearance = appearance,
                        onAppearanceChange = onAppearanceChange,
                        accent = accent,
                        onAccentChange = onAccentChange,
                    )
                    SettingsPane.Ai -> aiPane()
                    SettingsPane.PlanBilling -> planPane()
                    SettingsPane.Sync -> syncPane()
                    // Only Updates is wrapped in FormPage here. The other slots are placed as
                    // given, so they must lay out their own page.
                    SettingsPane.Updates -> FormPage {
                        updatesPane()
                    }
                    SettingsPane.Downloads -> downloadsPane()
                    SettingsPane.Privacy -> privacyPane()
                    SettingsPane.Support -> supportPane()
                }
            }
        }
    }
}

/**
 * Exhaustive when expression: a new SettingsPane entry fails to compile until it is given an icon
 * here.
 */
private fun icon(pane: SettingsPane): DordatroIcon = when (pane) {
    SettingsPane.Appearance -> DordatroIcon.Appearance
    SettingsPane.Ai -> DordatroIcon.Ask
    SettingsPane.PlanBilling -> DordatroIcon.Ok
    SettingsPane.Sync -> DordatroIcon.Sync
    SettingsPane.Updates -> DordatroIcon.Add
    SettingsPane.Downloads -> DordatroIcon.Document
    SettingsPane.Privacy -> DordatroIcon.Shield
    SettingsPane.Support -> DordatroIcon.Info
}

/**
 * Feeds both the list row titles and the page title, so renaming a pane here changes both.
 */
private fun label(pane: SettingsPane): String = when (pane) {
    SettingsPane.Appearance -> "Appearance"
    SettingsPane.Ai -> "AI"
    SettingsPane.PlanBilling -> "Plan & Billing"
    SettingsPane.Sync -> "Sync"
    SettingsPane.Updates -> "Updates"
    SettingsPane.Downloads -> "Downloads"
    SettingsPane.Privacy -> "Privacy"
    SettingsPane.Support -> "Support"
}

// ───────────────────────── appearance ───────────────────────────────────────

@Composable
private fun AppearancePane(
    textScale: Float,
    onTextScaleChange: (Float) -> Unit,
    reduceMotion: Boolean,
    onReduceMotionChange: (Boolean) -> Unit,
    confirmQuit: Boolean,
    onConfirmQuitChange: (Boolean) -> Unit,
    appearance: Appearance,
    onAppearanceChange: (Appearance) -> Unit,
    accent: DordatroAccent,
    onAccentChange: (DordatroAccent) -> Unit,
) {
    // Two groups: the reading choices with a live sample, then theme, accent, motion and quit
    // confirmation. Each control reads its parameter and writes only through its callback.
    FormPage {
        FormGroup(title = "How Dordatro Reads") {
            // A seeded sample answer, drawn with the current reading choices.
            AppText(
                "A sample answer, drawn with the choices below.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
            // The sample is fixed text. Its markerLabel "S1" matches the "[S1]" marker at the end
            // of the answer, which ties the citation to the excerpt.
            ReadingSpecimen(
                question = "What notice does the tenant have to give?",
                answer =
                    "Two months' written notice, served on the landlord at the address in the " +
                        "agreement. The notice period runs from the first day of the following " +
                        "month, not from the day it is served [S1].",
                markerLabel = "S1",
                documentName = "Lease agreement (signed).pdf",
                locator = "page 4, clause 11.2",
                excerpt =
                    "The tenant may determine this agreement by giving not less than two " +
                        "months' notice in writing, such notice to take effect from the first " +
                        "day of the month next following.",
                context = "Sample Brain",
            )
            // The selectable text scale steps; an unknown scale selects the first.
            val scaleSteps = DordatroSizes.textScaleSteps
            // The stored scale is matched against each step within SCALE_TOLERANCE rather than by
            // exact float equality. For example, a stored 1.2504 matches a step of 1.25 because
            // the difference, 0.0004, is below 0.001. When no step matches, indexOfFirst gives -1,
            // which is coerced to 0. The first segment then shows as selected, but no callback
            // fires, so the stored value stays unchanged until the user picks a step.
            val currentIndex = scaleSteps
                .indexOfFirst { abs(it - textScale) < SCALE_TOLERANCE }
                .coerceAtLeast(0)
            // The chosen segment index maps straight back into scaleSteps, so the segments must
            // stay in the same order as the list.
            SettingRow(label = "Text Size") {
                SegmentedBar(
                    segments = scaleSteps.map {
                        // Converts a scale factor to a whole percent. For example, 1.15 times 100
                        // rounds to 115 even if the float product comes out as 114.99999.
                        val percent = (it * PERCENT).roundToInt()
                        // The percent supplies both the visible label, through
                        // Strings.textScaleLabel, and the segment's numeric argument.
                        Segment(Strings.textScaleLabel(percent), percent, "")
                    },
                    selected = currentIndex,
                    onSelect = { index -> onTextScaleChange(scaleSteps[index]) },
                )
            }
        }
        FormGroup(title = "Appearance") {
            // Segments follow the enum's declaration order, and a chosen index maps back through
            // the same list, so reordering Appearance entries reorders the bar.
            val themes = Appearance.entries
            SettingRow(label = "Theme") {
                // If appearance is not found, indexOf gives -1, which coerceAtLeast turns into 0,
                // so the first theme shows as selected.
                SegmentedBar(
                    segments = themes.map { Segment(appearanceLabel(it), 0, "") },
                    selected = themes.indexOf(appearance).coerceAtLeast(0),
                    onSelect = { index -> onAppearanceChange(themes[index]) },
                )
            }
            // The accent choice; each accent is named by accentLabel.
            SettingRow(label = "Accent Colour", description = "Used for selection, citations and links.") {
                // Every DordatroAccent entry is offered, so a new accent shows up here once
                // accentLabel names it.
                AccentChoice(
                    accents = DordatroAccent.entries,
                    selected = accent,
                    onSelect = onAccentChange,
                    label = ::accentLabel,
                )
            }
            // The switch shows reduceMotion and hands each toggle straight to
            // onReduceMotionChange. Nothing changes on screen until the caller passes the new
            // value back.
            SwitchRow(
                label = "Reduce motion",
                checked = reduceMotion,
                onCheckedChange = onReduceMotionChange,
                description =
                    "Turns off animation everywhere: the working dots hold still, and cards " +
                        "and selections appear at once instead of fading and sliding.",
            )
            // The switch works the same way as Reduce motion: it shows confirmQuit and passes each
            // toggle to onConfirmQuitChange.
            SwitchRow(
                label = "Ask before quitting",
                checked = confirmQuit,
                onCheckedChange = onConfirmQuitChange,
                description = "Dordatro asks before it closes when you quit or close its window.",
            )
        }
    }
}

/**
 * Exhaustive when expression: a new Appearance entry needs a label here before it compiles. The
 * entry then appears in the Theme bar automatically.
 */
private fun appearanceLabel(appearance: Appearance): String = when (appearance) {
    Appearance.System -> "System"
    Appearance.Light -> "Light"
    Appearance.Dark -> "Dark"
}

/** The accent's colour name. */
private fun accentLabel(accent: DordatroAccent): String = when (accent) {
    // This when lists every DordatroAccent entry, so adding an accent breaks compilation here
    // until the accent is given a name.
    DordatroAccent.Teal -> "Teal"
    DordatroAccent.Terracotta -> "Terracotta"
    DordatroAccent.Ink -> "Ink"
    DordatroAccent.Moss -> "Moss"
    DordatroAccent.Indigo -> "Indigo"
}

/**
 * Scale factors are stored as fractions and shown as percents, so 1.0 becomes 100.
 */
private const val PERCENT = 100f
/**
 * Absorbs float rounding when matching a stored scale to a step. It must stay below half the gap
 * between neighbouring steps, or two steps could match and the first in the list would win.
 */
private const val SCALE_TOLERANCE = 0.001f
