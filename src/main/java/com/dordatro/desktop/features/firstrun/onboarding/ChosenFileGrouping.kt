package com.dordatro.desktop.features.firstrun.onboarding

import java.nio.file.Path
import java.util.Locale
import kotlin.collections.Grouping
import kotlin.io.path.extension

/** Group chosen files by their lowercased extension, "none" for extensionless ones. */
internal class ChosenFileGrouping(
    private val source: Iterable<Path>,
) : Grouping<Path, String> {
    override fun sourceIterator(): Iterator<Path> = source.iterator()

    /**
     * Locale.ROOT keeps case folding locale-independent; "PDF" and "pdf" share a key, and
     * "a.tar.gz" groups under "gz".
     */
    override fun keyOf(element: Path): String = element.extension.lowercase(Locale.ROOT).ifEmpty { "none" }
}
