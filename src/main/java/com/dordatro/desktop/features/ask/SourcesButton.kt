package com.dordatro.desktop.features.ask

/** What the sources button draws. */
data class SourcesButton(
    /** Draw the button at all. */
    val shown: Boolean,
    /** The sources rail is currently open. */
    val open: Boolean,
)
