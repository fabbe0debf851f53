package com.dordatro.desktop.features.settings

/** The Local AI row as data. */
internal data class LocalAiPresentation(
    val status: String,
    /** Progress fraction, or null when indeterminate. */
    val fraction: Float? = null,
    val actions: List<LocalAiActionUi> = emptyList(),
    val isError: Boolean = false,
)
