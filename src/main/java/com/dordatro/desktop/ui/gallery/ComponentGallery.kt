/*
 * Builds the component gallery's frame from the shared components and fixed sample data. The
 * sidebar, the body and the inspector are composables that read only these sample lists and the
 * current theme, while galleryToolbar is a plain function that returns the toolbar's actions as
 * data. The caller keeps the appearance, accent, text-size, sidebar and width state and passes it
 * into galleryToolbar together with the callbacks that change it; each menu ticks the option that
 * equals the value passed in. The body stacks its sections in a fixed order, each a label over its
 * samples.
 */
package com.dordatro.desktop.ui.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.CoverageKey
import com.dordatro.desktop.ui.components.CoverageTick
import com.dordatro.desktop.ui.components.DataTable
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.ScopeChip
import com.dordatro.desktop.ui.components.SectionLabel
import com.dordatro.desktop.ui.components.SidebarSection
import com.dordatro.desktop.ui.components.TableColumn
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.ToolbarAction
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The parts of the component gallery around its samples: the sidebar, the body that lays the
 * samples out by kind, the toolbar that switches appearance, accent, text size and width, and the
 * inspector that shows the live theme's palette and type roles.
 */

/** The chips of the scope sample: a Brain and a file, each removable. */
internal val GALLERY_SCOPE_CHIPS: List<ScopeChip> = listOf(
    ScopeChip("Contracts", removeLabel = "Remove Contracts", onRemove = {}),
    ScopeChip("Lease agreement.pdf", removeLabel = "Remove Lease agreement.pdf", onRemove = {}, icon = DordatroGlyphs.document),
)

/** The coverage sample: four sources cited, three searched and one unreadable. */
internal val GALLERY_COVERAGE: List<CoverageTick> = listOf(
    CoverageTick.Cited,
    CoverageTick.InScope,
    CoverageTick.Cited,
    CoverageTick.Cited,
    CoverageTick.InScope,
    CoverageTick.Unreadable,
    CoverageTick.InScope,
    CoverageTick.Cited,
)

/** What each tick of the coverage sample means. */
internal val GALLERY_COVERAGE_LEGEND: List<CoverageKey> = listOf(
    CoverageKey(CoverageTick.Cited, "cited here"),
    CoverageKey(CoverageTick.InScope, "searched, not cited"),
    CoverageKey(CoverageTick.Unreadable, "couldn't be read"),
)

/** The rows of the table sample. */
internal val GALLERY_ROWS: List<GalleryRow> = listOf(
    GalleryRow("Lease agreement.pdf", "PDF", "1.2 MB", "Ready"),
    GalleryRow("Board minutes.docx", "DOCX", "84 KB", "Ready"),
    GalleryRow("Scanned invoice.pdf", "PDF", "3.4 MB", "Reading pages"),
    GalleryRow("Notes.md", "MD", "6 KB", "Ready"),
)

/**
 * Each column draws its cell with its own composable; Name and Status are given explicit weights
 * of 3 and 2, and the others take the table's default.
 */
private val GALLERY_COLUMNS: List<TableColumn<GalleryRow>> = listOf(
    TableColumn("Name", weight = 3f) { GalleryNameCell(it) },
    TableColumn("Type") { GalleryTypeCell(it) },
    TableColumn("Size") { GallerySizeCell(it) },
    TableColumn("Status", weight = 2f) { GalleryStatusCell(it) },
)

/** The table sample's height: its rows scroll inside it. */
private val GALLERY_TABLE_HEIGHT = 200.dp

/** The size of a palette swatch in the inspector. */
private val GALLERY_SWATCH = 18.dp

/** The gallery's sidebar: the navigation rows and the pinned-Brain rows with their menus. */
@Composable
internal fun GallerySidebar() {
    // The sidebar fills its pane, and its sections are set a large step apart.
    Column(
        Modifier.fillMaxSize().padding(DordatroSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.lg),
    ) {
        // Each section's rows are wrapped in a column so they stack under the section's heading.
        SidebarSection("Navigate") { Column { GalleryNavigationRows() } }
        SidebarSection("Pinned Brains") { Column { GalleryMenuRows() } }
    }
}

/** Every sample, one section a kind. */
@Composable
internal fun GalleryBody() {
    // Sections are separated by the largest spacing step, and samples within one section by the
    // small step.
    Column(
        Modifier.fillMaxWidth().padding(vertical = DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
    ) {
        GallerySection("Brand") { GalleryMark() }
        GallerySection("Scope") {
            GalleryScopeChips()
            GalleryCitedCaption()
        }
        GallerySection("Status") {
            GallerySearchStatus()
            GalleryCopyActions()
        }
        GallerySection("Coverage") { GalleryCoverage() }
        GallerySection("Answer actions") { GalleryAnswerActions() }
        GallerySection("Usage") { GalleryUsageCard() }
        GallerySection("Table") {
            // Rows are keyed by file name, so each sample row needs a distinct name, as the four
            // here have.
            DataTable(
                columns = GALLERY_COLUMNS,
                rows = GALLERY_ROWS,
                keyOf = { it.name },
                modifier = Modifier.height(GALLERY_TABLE_HEIGHT),
            )
        }
        GallerySection("Privacy") { GalleryPrivacyNote() }
    }
}

@Composable
private fun GallerySection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The content is a ColumnScope lambda, so a section's samples stack beneath its label.
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        SectionLabel(title)
        content()
    }
}

/**
 * The gallery's toolbar: the sidebar toggle, menus for appearance, accent and text size (the
 * current choice ticked), the reading-width toggle and the sample dialog.
 */
internal fun galleryToolbar(
    appearance: Appearance,
    onAppearance: (Appearance) -> Unit,
    accent: DordatroAccent,
    onAccent: (DordatroAccent) -> Unit,
    scaleIndex: Int,
    onScale: (Int) -> Unit,
    onToggleSidebar: () -> Unit,
    onShowDialog: () -> Unit,
    readingMeasure: Boolean,
    onReadingMeasure: (Boolean) -> Unit,
): List<ToolbarAction> = listOf(
    ToolbarAction("Sidebar", onClick = onToggleSidebar, style = ButtonStyle.Quiet),
    ToolbarAction(
        "Appearance: ${appearance.name}",
        menu = Appearance.entries.map { option -> MenuItem(option.name, { onAppearance(option) }, checked = option == appearance) },
    ),
    ToolbarAction(
        "Accent: ${accent.name}",
        menu = DordatroAccent.entries.map { option -> MenuItem(option.name, { onAccent(option) }, checked = option == accent) },
    ),
    ToolbarAction(
        "Text Size",
        menu = DordatroSizes.textScaleSteps.mapIndexed { index, step ->
            MenuItem("${(step * PERCENT).roundToInt()}%", { onScale(index) }, checked = index == scaleIndex)
        },
    ),
    ToolbarAction(if (readingMeasure) "Full Width" else "Reading Width", onClick = { onReadingMeasure(!readingMeasure) }),
    ToolbarAction("Show Dialog", onClick = onShowDialog, style = ButtonStyle.Primary),
)

/**
 * Turns a text-scale factor into its menu label, so a step of 1.25 reads 125%; rounding keeps a
 * factor such as 1.1 from showing a fraction.
 */
private const val PERCENT = 100

/** The inspector: the live theme's palette, one swatch a colour, and a line in each type role. */
@Composable
internal fun GalleryInspector() {
    // Colours are read from the theme around the inspector, so its swatches change with whatever
    // theme that is.
    val colors = DordatroTheme.colors
    // The names are written here by hand, and this list's order is the order of the swatches.
    val palette = listOf(
        "surface" to colors.surface,
        "surfaceRaised" to colors.surfaceRaised,
        "surfaceCard" to colors.surfaceCard,
        "content" to colors.content,
        "contentSecondary" to colors.contentSecondary,
        "contentFaint" to colors.contentFaint,
        "hairline" to colors.hairline,
        "ink" to colors.ink,
        "inkWash" to colors.inkWash,
        "gold" to colors.gold,
        "signalOk" to colors.signalOk,
        "signalWarn" to colors.signalWarn,
        "signalError" to colors.signalError,
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        SectionLabel("Palette")
        // One swatch row is drawn for each name and colour pair.
        palette.forEach { (name, color) -> GallerySwatch(name, color) }
        SectionLabel("Type", Modifier.padding(top = DordatroSpacing.md))
        // Each type role is shown once, with its own name as sample text, one line each, in the
        // enum's order.
        TextRole.entries.forEach { role -> AppText(role.name, role = role, maxLines = 1) }
    }
}

@Composable
private fun GallerySwatch(name: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hairline border gives a swatch an edge even when its colour matches the inspector's
        // backdrop.
        Box(
            Modifier
                .size(GALLERY_SWATCH)
                .clip(DordatroShapes.control)
                .background(color)
                .border(DordatroSizes.hairline, DordatroTheme.colors.hairline, DordatroShapes.control),
        )
        // The colour's name is set in the caption role and the secondary tone beside its swatch.
        AppText(name, role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}
