package com.dordatro.desktop.ui.components

/**
 * A file row in the rail. [key] identifies the file across state changes;
 * [description] is an optional secondary line for the file.
 */
public data class RailFile(
    public val key: String,
    public val name: String,
    public val tile: String,
    public val state: RailFileState,
    public val status: String,
    public val description: String? = null,
)
