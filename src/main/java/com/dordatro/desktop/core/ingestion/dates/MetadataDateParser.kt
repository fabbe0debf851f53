/*
 * Decides a metadata date string's shape by regex, from year-only up to a full date-time, and
 * returns the day with the precision of that shape. Out-of-range parts throw DateTimeException
 * inside the when, and parse turns that into null. Null therefore covers both unknown shapes and
 * impossible dates.
 */
package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DatePrecision
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Parses one metadata date value (XMP, OOXML core properties, EPUB `dc:date`, HTML meta) into
 * a calendar date and the precision it was written with. A value carrying an offset is moved to
 * [ZoneId] before the day is taken; a value without one keeps its own day.
 *
 * Accepted: `yyyy`, `yyyy-MM`, `yyyy-MM-dd`, ISO date-times with or without an offset (`Z`,
 * `+02:00`), and RFC 1123 (`Thu, 09 May 2024 10:00:00 GMT`). Anything else gives null.
 */
object MetadataDateParser {

    private val YEAR = Regex("""\d{4}""")
    private val MONTH = Regex("""(\d{4})-(\d{2})""")
    private val DAY = Regex("""\d{4}-\d{2}-\d{2}""")

    fun parse(text: String, zone: ZoneId): Pair<LocalDate, DatePrecision>? {
        val value = text.trim()
        if (value.isEmpty()) return null
        return try {
            when {
                // Example: 2024 becomes 2024-01-01 with YEAR precision, and 2024-05 becomes
                // 2024-05-01 with MONTH precision.
                YEAR.matches(value) -> LocalDate.of(value.toInt(), 1, 1) to DatePrecision.YEAR
                // The !! holds because matches just succeeded on the same regex. 2024-13 passes
                // the regex, but LocalDate.of throws, so the result is null.
                MONTH.matches(value) -> MONTH.matchEntire(value)!!.destructured.let { (year, month) ->
                    LocalDate.of(year.toInt(), month.toInt(), 1) to DatePrecision.MONTH
                }
                // LocalDate.parse rejects 2024-02-30 with a DateTimeParseException, which is a
                // DateTimeException, so parse returns null.
                DAY.matches(value) -> LocalDate.parse(value) to DatePrecision.DAY
                else -> dateTime(value, zone)?.let { it to DatePrecision.DAY }
            }
        } catch (_: DateTimeException) {
            null
        }
    }

    /**
     * Example in zone UTC: 2024-05-09T23:30:00-02:00 is 01:30 the next day, giving 2024-05-10. The
     * same text without an offset keeps 2024-05-09.
     */
    private fun dateTime(value: String, zone: ZoneId): LocalDate? =
        attempt { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDate() }
            ?: attempt { ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(zone).toLocalDate() }
            ?: attempt { LocalDateTime.parse(value).toLocalDate() }

    /**
     * Only parse failures fall through to the next format; any other DateTimeException reaches the
     * catch in parse.
     */
    private inline fun attempt(parse: () -> LocalDate): LocalDate? =
        try {
            parse()
        } catch (_: DateTimeParseException) {
            null
        }
}
