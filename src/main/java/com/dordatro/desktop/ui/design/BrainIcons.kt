package com.dordatro.desktop.ui.design

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The curated icon palette for Brains: Book, Bulb, Compass, Leaf, Star, Archive, Quill, Globe, Flask, Briefcase,
 * Bookmark, Mountain, drawn from [DordatroGlyphs]. A Brain gets its icon purely from its id (stable, no storage).
 */
object BrainIcons {
    // The ordered set of Brain icons; a Brain id picks one slot.
    val all: List<ImageVector> = listOf(
        DordatroGlyphs.markBook,
        DordatroGlyphs.markBulb,
        DordatroGlyphs.markCompass,
        DordatroGlyphs.markLeaf,
        DordatroGlyphs.markStar,
        DordatroGlyphs.markArchive,
        DordatroGlyphs.markQuill,
        DordatroGlyphs.markGlobe,
        DordatroGlyphs.markFlask,
        DordatroGlyphs.markBriefcase,
        DordatroGlyphs.markBookmark,
        DordatroGlyphs.markMountain,
    )

    /** Stable slot for a Brain id (no storage), derived from the id's hash. */
    fun indexFor(brainId: String): Int = Math.floorMod(brainId.hashCode(), all.size)

    /** The icon for a Brain id — see [indexFor]. */
    fun forBrain(brainId: String): ImageVector = all[indexFor(brainId)]
}
