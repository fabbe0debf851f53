package com.dordatro.desktop.core.domain.document

/**
 * One date of a document: its [kind], the [value], where it came from ([source]),
 * and how sure it is ([confidence]).
 */
data class DocumentDate(
    val kind: DateKind,
    val value: DateValue,
    val source: DateSource,
    val confidence: DateConfidence,
) {
    /** True unless the confidence is [DateConfidence.HIGH]. */
    val estimated: Boolean get() = confidence != DateConfidence.HIGH

    /** The provenance bucket a label/indicator reads. */
    val labelKind: DateLabelKind
        get() = when {
            // Checks run in order and the first match wins; any unlisted source falls to
            // FROM_FILENAME.
            source == DateSource.USER -> DateLabelKind.SET_BY_USER
            source == DateSource.CONTENT_HEADER -> DateLabelKind.DATED
            // Tested before ORIGINAL_FILE_MTIME, so a source reporting isFileMetadata gets
            // FILE_DATE, not FILE_MODIFIED.
            source.isFileMetadata -> DateLabelKind.FILE_DATE
            source == DateSource.ORIGINAL_FILE_MTIME -> DateLabelKind.FILE_MODIFIED
            else -> DateLabelKind.FROM_FILENAME
        }
}
