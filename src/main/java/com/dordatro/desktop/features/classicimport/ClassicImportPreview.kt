package com.dordatro.desktop.features.classicimport

/**
 * Per-brain counts for the import, with totals across all brains.
 */
data class ClassicImportPreview(
    val brains: List<ClassicBrainPreview>,
    val ignoredLines: Int,
    val ended: Boolean,
) {
    /**
     * Recomputed on each read, so it always matches the current brains; an empty list gives 0.
     */
    val files: Int get() = brains.sumOf { it.files }
    val found: Int get() = brains.sumOf { it.found }
}
