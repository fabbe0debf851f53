package com.dordatro.desktop.core.export

/**
 * User-facing strings the exporter prints into documents, already fully
 * formatted by the caller.
 */
data class DocumentLabels(
    /** Heading over the numbered source list. */
    val sourcesHeading: String,
    /** Printed under each source that has a page number. */
    val pageOf: String,
    /** Stands in for a source whose file is gone or changed since. */
    val sourceUnavailable: String,
    /** The inline marker: the current file no longer supports this passage. */
    val supportChanged: String,
)
