package com.dordatro.desktop.core.search.time

/**
 * Which clock a query's dates are measured against.
 */
enum class TimeBasis {
    /** When the document was added to the system. */
    IMPORTED,

    /** The document's own date. */
    DOCUMENT_DATE,

    /** A date the document or conversation itself mentions. */
    EVENT_DATE,
}
