/*
 * Holds the outcome of reading one file's dates. NONE means no reader exists for the format, and
 * UNREADABLE means the reader threw.
 */
package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DocumentDate

data class FileDateReading(
    val candidates: List<DocumentDate> = emptyList(),
    val rejected: Int = 0,
    val unreadable: Boolean = false,
) {
    companion object {
        val NONE = FileDateReading()
        val UNREADABLE = FileDateReading(unreadable = true)
    }
}
