package com.dordatro.desktop.core.domain.document

/**
 * What a date says about the document: authored content, or the file's creation or modification time.
 */
enum class DateKind {
    /**
     * A date stated within the document itself, as opposed to file timestamps.
     */
    AUTHORED,
    FILE_CREATED,
    FILE_MODIFIED,
}
