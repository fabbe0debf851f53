/*
 * Turns locator text into comparison keys and joins heading lists into display paths.
 */
package com.dordatro.desktop.core.domain.knowledge

import java.text.Normalizer

/** Stable helpers for deterministic locator identity and display text. */
object LocatorValues {
    const val HEADING_SEPARATOR = " > "

    /**
     * Applies NFKC, lowercases, collapses whitespace runs to one space, then trims the ends.
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .lowercase()
            .replace(WHITESPACE, " ")
            .trim()

    fun headingPath(path: List<String>): String = path.joinToString(HEADING_SEPARATOR)

    private val WHITESPACE = Regex("\\s+")
}
