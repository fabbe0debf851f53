package com.dordatro.desktop.core.onboarding

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Copies the bundled sample documents (classpath `sample/`) into a folder the app can index
 * like any other root.
 */
object SampleDocuments {

    /**
     * This order fixes the order of the returned paths.
     */
    private val NAMES = listOf("Harbor Cafe lease.md", "Meeting notes, March.md")
    private const val RESOURCE_DIR = "sample"

    /**
     * Copies the samples into [into] — a fresh temp directory when not given. Existing files
     * are replaced. Names missing from the bundle are skipped, not fatal; returns the
     * materialized paths.
     */
    fun materialize(into: Path = Files.createTempDirectory("dordatro-sample")): List<Path> =
        NAMES.mapNotNull { name ->
            val stream = SampleDocuments::class.java.classLoader.getResourceAsStream("$RESOURCE_DIR/$name")
                ?: return@mapNotNull null
            // The bundle name is used unchanged as the file name.
            val target = into.resolve(name)
            // The stream is closed even if the copy fails. A rerun into the same folder overwrites
            // earlier copies.
            stream.use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
            target
        }
}
