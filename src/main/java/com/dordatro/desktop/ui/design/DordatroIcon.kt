/*
 * Gives each icon the app draws one enum constant, and its `vector` holds the ImageVector to
 * paint. Callers pick an icon by its role in the UI, so the source behind it can change in one
 * place here. Material vectors come from the Outlined set of the Icons library, and the rest are
 * fields of DordatroGlyphs. Because constants are named for their role, several point at a vector
 * with a different name.
 */
package com.dordatro.desktop.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every icon in the app, with one source per icon: a Material Outlined icon or a bespoke glyph from
 * [DordatroGlyphs].
 */
enum class DordatroIcon(val vector: ImageVector) {
    Home(Icons.Outlined.Home),
    /**
     * Sidebar, Brains and Appearance are bespoke glyphs, not Material icons.
     */
    Sidebar(DordatroGlyphs.sidebarLeft),
    Ask(Icons.Outlined.Search),           // magnifier
    Brains(DordatroGlyphs.library),
    Appearance(DordatroGlyphs.appearance),
    Settings(Icons.Outlined.Settings),
    /**
     * Sync is drawn with the Material Refresh arrows.
     */
    Sync(Icons.Outlined.Refresh),
    ThumbUp(Icons.Outlined.ThumbUp),
    Add(Icons.Outlined.Add),
    Send(Icons.Outlined.KeyboardArrowUp), // arrow-up
    /**
     * Check is the bare tick, and Ok sets the tick in a circle, so the two look different.
     */
    Check(Icons.Outlined.Check),
    Ok(Icons.Outlined.CheckCircle),       // circle-check
    Close(Icons.Outlined.Close),
    Delete(Icons.Outlined.Delete),
    Edit(Icons.Outlined.Edit),
    Info(Icons.Outlined.Info),
    Warning(Icons.Outlined.Warning),
    Shield(DordatroGlyphs.shield),
    More(Icons.Outlined.MoreVert),        // vertical ellipsis
    /**
     * ChevronDown and DropDown both point down but differ in shape: KeyboardArrowDown is an open
     * chevron, and ArrowDropDown is a solid triangle.
     */
    ChevronDown(Icons.Outlined.KeyboardArrowDown),
    ChevronRight(Icons.Outlined.KeyboardArrowRight),
    DropDown(Icons.Outlined.ArrowDropDown),
    /**
     * Every entry from Document through Team is a bespoke glyph.
     */
    Document(DordatroGlyphs.document),
    Folder(DordatroGlyphs.folder),
    Page(DordatroGlyphs.page),
    Citation(DordatroGlyphs.citation),
    Clock(DordatroGlyphs.clock),
    Pin(DordatroGlyphs.pin),
    Sort(DordatroGlyphs.sort),
    Team(DordatroGlyphs.team),
}
