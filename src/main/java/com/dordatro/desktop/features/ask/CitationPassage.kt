package com.dordatro.desktop.features.ask

/** One passage an answer carried for a given source. */
data class CitationPassage(
    /** Source ordinal as cited in the answer: `[N]`. */
    val ordinal: Int,
    /** The excerpt the search returned, if any. */
    val excerpt: String?,
    /** Whether the support signal for *this* passage disagrees with the turn's best available signal. */
    val supportChanged: Boolean = false,
)
