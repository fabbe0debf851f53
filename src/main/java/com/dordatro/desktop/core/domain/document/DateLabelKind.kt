package com.dordatro.desktop.core.domain.document

/**
 * How one stored date is presented: what the date is and where it came from.
 */
enum class DateLabelKind {
    DATED,

    /** Vague file-metadata date. */
    FILE_DATE,

    /**
     * The label for a date read from the file name.
     */
    FROM_FILENAME,
    FILE_MODIFIED,

    /**
     * The visible label for a user-set document date.
     */
    SET_BY_USER,
}
