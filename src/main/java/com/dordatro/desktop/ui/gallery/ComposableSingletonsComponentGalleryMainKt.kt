/*
 * Opens a desktop Compose window that shows the app's components with sample data, so their look
 * can be checked under each theme setting. ComponentGalleryApp holds the appearance, accent and
 * text-scale index above the Window. ComponentGalleryWindow builds DordatroTheme from those three
 * values, so any change re-themes the whole window. ComponentGalleryContent keeps its own sidebar,
 * dialog and reading-measure flags, and passes every setter into the toolbar, where the controls
 * live. The remaining internal composables each draw one fixed piece of sample content, with
 * handlers that do nothing.
 */
package com.dordatro.desktop.ui.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppIconButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.CoverageRule
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.ElephantMark
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.MoreMenuButton
import com.dordatro.desktop.ui.components.PullDownButton
import com.dordatro.desktop.ui.components.ListRow
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.ScopeChipBar
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The three theme choices are remembered here, outside Window, and the window content only
 * receives them along with setter lambdas. A change made from the toolbar therefore flows back up
 * and recomposes the themed window.
 */
@Composable
internal fun ComponentGalleryApp(app: ApplicationScope) {
    var appearance by remember { mutableStateOf(Appearance.Light) }
    var accent by remember { mutableStateOf(DordatroAccent.default) }
    // Indexes DordatroSizes.textScaleSteps when the theme is built; onScale must only pass indexes
    // inside that list, or the lookup below throws.
    var scaleIndex by remember { mutableStateOf(1) }
    // Closing this window calls exitApplication, so it ends the whole application, not just this
    // window.
    Window(
        onCloseRequest = app::exitApplication,
        state = rememberWindowState(width = 1200.dp, height = 860.dp),
        title = "Dordatro component gallery",
    ) {
        ComponentGalleryWindow(
            appearance = appearance,
            accent = accent,
            scaleIndex = scaleIndex,
            onAppearance = { appearance = it },
            onAccent = { accent = it },
            onScale = { scaleIndex = it },
        )
    }
}

/**
 * The theme's text scale is read from DordatroSizes.textScaleSteps by scaleIndex on every
 * recomposition. A new index from onScale changes the scale on the next pass.
 */
@Composable
private fun FrameWindowScope.ComponentGalleryWindow(
    appearance: Appearance,
    accent: DordatroAccent,
    scaleIndex: Int,
    onAppearance: (Appearance) -> Unit,
    onAccent: (DordatroAccent) -> Unit,
    onScale: (Int) -> Unit,
) {
    DordatroTheme(
        appearance = appearance,
        accent = accent,
        textScale = DordatroSizes.textScaleSteps[scaleIndex],
    ) {
        ComponentGalleryContent(appearance, accent, scaleIndex, onAppearance, onAccent, onScale)
    }
}

/**
 * Only appearance, accent and scale come from outside. Sidebar visibility, the open dialog and
 * reading measure are local remembered state, so they start at their defaults whenever this
 * composable enters composition.
 */
@Composable
private fun ComponentGalleryContent(
    appearance: Appearance,
    accent: DordatroAccent,
    scaleIndex: Int,
    onAppearance: (Appearance) -> Unit,
    onAccent: (DordatroAccent) -> Unit,
    onScale: (Int) -> Unit,
) {
    var sidebarVisible by remember { mutableStateOf(true) }
    var dialogOpen by remember { mutableStateOf(false) }
    var readingMeasure by remember { mutableStateOf(false) }
    // The first pane is the sidebar and shows only while sidebarVisible is true. The second pane
    // is the scaffold. galleryToolbar gets each current value with its setter, so the sidebar
    // toggle, the dialog button and the reading-measure switch all write straight into the local
    // state above. The scaffold also reads readingMeasure, so the switch affects its layout.
    SplitPane(
        firstVisible = sidebarVisible,
        first = {
            GallerySidebar()
        },
        second = {
            ScreenScaffold(
                title = "Component gallery",
                subtitle = "Every component, one place",
                actions = galleryToolbar(
                    appearance = appearance,
                    onAppearance = onAppearance,
                    accent = accent,
                    onAccent = onAccent,
                    scaleIndex = scaleIndex,
                    onScale = onScale,
                    onToggleSidebar = { sidebarVisible = !sidebarVisible },
                    onShowDialog = { dialogOpen = true },
                    readingMeasure = readingMeasure,
                    onReadingMeasure = { readingMeasure = it },
                ),
                inspector = { GalleryInspector() },
                readingMeasure = readingMeasure,
            ) {
                GalleryBody()
            }
        },
    )
    // The dialog exists only while dialogOpen is true. Confirm, Cancel and outside dismissal all
    // just set it back to false, so no rename ever happens.
    if (dialogOpen) {
        AppDialog(
            title = "Rename Brain",
            onDismiss = { dialogOpen = false },
            confirm = DialogAction(label = "Rename", onClick = { dialogOpen = false }),
            dismiss = DialogAction(label = "Cancel", onClick = { dialogOpen = false }),
        ) {
            // The value is fixed at "Contracts" and onValueChange ignores its input, so the field
            // keeps showing that text whatever is typed.
            AppTextField(value = "Contracts", onValueChange = {}, label = "Name", autoFocus = true)
        }
    }
}

/**
 * Three sample navigation rows; only Home is passed selected = true, so it shows the selected
 * state beside two unselected rows.
 */
@Composable
internal fun GalleryNavigationRows() {
    ListRow(title = "Home", leadingIcon = DordatroIcon.Home, selected = true, onClick = {})
    ListRow(title = "Ask", leadingIcon = DordatroIcon.Ask, onClick = {})
    ListRow(title = "Brains", leadingIcon = DordatroIcon.Brains, onClick = {})
}

@Composable
internal fun GalleryMenuRows() {
    // The menu is a lambda that builds its item list each time it is called. Delete sets
    // destructive = true, so both the normal and the destructive item styles appear.
    ListRow(
        title = "Contracts",
        onClick = {},
        menu = {
            listOf(
                MenuItem("Unpin", {}),
                MenuItem("Delete", {}, destructive = true),
            )
        },
    )
    ListRow(title = "Research", onClick = {})
}

@Composable
internal fun GalleryCitedCaption() {
    AppText("3 cited", role = TextRole.Caption, tone = ContentTone.Secondary)
}

@Composable
internal fun GalleryScopeChips() {
    // Passes the shared sample chips, the message shown when nothing is chosen, and an add slot
    // holding a quiet pull-down with one checked item.
    ScopeChipBar(
        GALLERY_SCOPE_CHIPS,
        "Nothing chosen yet. Choose a Brain or file to ask about.",
        add = {
            PullDownButton(
                "Choose Brains & files",
                listOf(MenuItem("Contracts", {}, checked = true)),
                style = ButtonStyle.Quiet,
            )
        },
    )
}

@Composable
internal fun ColumnScope.GalleryUsageCard() {
    // The percent label and the fraction are passed separately, so they must be kept in step by
    // hand: "68%" matches 0.68f.
    MeterRow("Included AI usage", "68%", 0.68f, caption = "Resets 1 October.")
    AppButton("Refresh Usage", {}, style = ButtonStyle.Quiet)
}

/**
 * Each cell function shows one field of a GalleryRow. The name is capped at one line; type and
 * size use the secondary tone.
 */
@Composable
internal fun GalleryNameCell(row: GalleryRow) {
    AppText(row.name, maxLines = 1)
}

@Composable
internal fun GalleryTypeCell(row: GalleryRow) {
    AppText(row.type, tone = ContentTone.Secondary)
}

@Composable
internal fun GallerySizeCell(row: GalleryRow) {
    AppText(row.size, tone = ContentTone.Secondary)
}

@Composable
internal fun GalleryStatusCell(row: GalleryRow) {
    AppText(row.status)
}

@Composable
internal fun GallerySearchStatus() {
    StatusLine(StatusKind.Info, "Searched 2 Brains \u00b7 6 passages \u00b7 1 from OCR")
}

@Composable
internal fun GalleryCopyActions() {
    Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        AppButton("Copy", {}, style = ButtonStyle.Quiet)
    }
}

@Composable
internal fun GalleryCoverage() {
    // The coverage line and its description are built from the same arguments: 4, the size of
    // GALLERY_COVERAGE, and 1. The list and its legend go in first and last, with the three labels
    // between them.
    CoverageRule(
        GALLERY_COVERAGE,
        Strings.askCoverageLine(4, GALLERY_COVERAGE.size, 1),
        Strings.askCoverageDescription(4, GALLERY_COVERAGE.size, 1),
        "Coverage",
        "Expand",
        "Collapse",
        GALLERY_COVERAGE_LEGEND,
    )
}

@Composable
internal fun GalleryAnswerActions() {
    // The retry icon button and the more-actions menu sit in one row, centred vertically and
    // spaced by the small spacing step.
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIconButton(DordatroIcon.Sync, "Try again", {})
        MoreMenuButton("More actions", listOf(MenuItem("Copy answer", {})))
    }
}

@Composable
internal fun GalleryPrivacyNote() {
    AppText("Names that are never sent to cloud AI.")
}

/**
 * Draws the mark with its default parameters.
 */
@Composable
internal fun GalleryMark() {
    ElephantMark()
}
