package com.dordatro.desktop.core.domain.document

/**
 * The granularity of a [DateValue].
 */
enum class DatePrecision {
    /** A calendar day. */
    DAY,

    /** A calendar month. */
    MONTH,

    /** A calendar quarter. */
    QUARTER,

    /** A calendar year. */
    YEAR,
}
