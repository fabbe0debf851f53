package com.dordatro.desktop.core.ingestion.classic

/**
 * An accepted Classic export, parsed but not yet resolved against this machine.
 * [ignoredLines] counts lines the parser skipped (not a file path, an unknown directive, or a
 * path the import can't place); [ended] records whether the file carried the `## End` marker.
 */
data class ClassicExport(
    val brains: List<ClassicBrainExport>,
    val ignoredLines: Int,
    val ended: Boolean,
) {
    /**
     * Counts a path once for each brain that lists it; brains dropped for having no paths add
     * nothing.
     */
    val pathCount: Int get() = brains.sumOf {
        it.paths.size
    }
}
