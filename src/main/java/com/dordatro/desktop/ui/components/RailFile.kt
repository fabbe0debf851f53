package com.dordatro.desktop.ui.components

/**
 * A file row in the rail. [key] identifies the file across state changes; [ext] is the type
 * token in its tile, [meta] the line under its name, and [title] an optional spoken label for
 * the file.
 */
public data class RailFile(
    public val key: String,
    public val name: String,
    public val ext: String,
    public val state: RailFileState,
    public val meta: String,
    public val title: String? = null,
)
