package com.dordatro.desktop.core.domain.knowledge

/** One aggregated warning from an extraction run, optionally naming the page or page range it covers. */
data class ExtractionWarning(
    val kind: ExtractionWarningKind,
    val firstPage: Int?,
    val lastPage: Int?,
)
