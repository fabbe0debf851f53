package com.dordatro.desktop.core.export

/** A single run of styled text. A [DocInline] with a [sourceNumber] is a citation marker, drawn raised. */
data class DocInline(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val link: String? = null,
    /** Number of the cited source when this run is a citation marker, else null. */
    val sourceNumber: Int? = null,
) {
    /**
     * Derived from [sourceNumber], not stored, so raised and citation status can never disagree.
     */
    val raised: Boolean get() = sourceNumber != null
}
