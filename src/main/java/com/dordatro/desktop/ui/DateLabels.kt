package com.dordatro.desktop.ui

import com.dordatro.desktop.core.domain.document.DateLabelKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import com.dordatro.desktop.core.domain.document.DocumentDating
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.IsoFields
import java.util.Locale

/** The plain-language date statements for a document.
 *
 *  Each label names where its date came from: a date recovered from the
 *  filename says so ([Strings.dateFromFilename]), and the filesystem's
 *  modified time is called _that_ ([Strings.dateFileModified]).
 *  Every label is a function of the [DateValue] and its kind.
 */
object DateLabels {

    /** Labels the imported source's date together with the day it was
     *  imported. An unknown date is said to be unknown.
     *
     *  The import date is read in [zone], the machine's own zone by
     *  default, since a calendar day is a local fact.
     */
    fun source(
        dating: DocumentDating,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(Locale.Category.FORMAT),
    ): String =
        Strings.dateWithImported(
            document(dating.documentDate, locale),
            day(LocalDate.ofInstant(dating.importedAt, zone), locale),
        )

    /** The label half alone - kind plus value - for when the caller
     *  already shows the import date elsewhere. Null reads as
     *  "date unknown". */
    fun document(
        date: DocumentDate?,
        locale: Locale = Locale.getDefault(Locale.Category.FORMAT),
    ): String {
        // A null date returns before any formatting, so neither kind nor precision is consulted.
        if (date == null) return "date unknown"
        val value = value(date.value, locale)
        // This when has no else branch, so adding a DateLabelKind will not compile until that kind
        // gets its own phrasing.
        return when (date.labelKind) {
            DateLabelKind.DATED -> Strings.dateDated(value)
            DateLabelKind.FILE_DATE -> Strings.dateFileDate(value)
            DateLabelKind.FROM_FILENAME -> Strings.dateFromFilename(value)
            DateLabelKind.FILE_MODIFIED -> Strings.dateFileModified(value)
            DateLabelKind.SET_BY_USER -> Strings.dateSetByYou(value)
        }
    }

    /** The value alone, phrased to its precision: a day in the locale's
     *  medium date style, a month as `LLLL yyyy`, a quarter with its year,
     *  or the bare year. */
    fun value(
        value: DateValue,
        locale: Locale = Locale.getDefault(Locale.Category.FORMAT),
    ): String = when (value.precision) {
        // Only the value's start is ever read, for every precision.
        DatePrecision.DAY -> day(value.start, locale)
        // "LLLL" is the standalone month name, which some locales spell differently from the month
        // inside a full date.
        DatePrecision.MONTH ->
            value.start.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
        // The ISO quarter of the start runs 1 to 4, so a start in May gives quarter 2.
        DatePrecision.QUARTER ->
            Strings.dateQuarter(value.start.get(IsoFields.QUARTER_OF_YEAR), value.start.year)
        // The year is printed without locale digits or grouping.
        DatePrecision.YEAR -> value.start.year.toString()
    }

    /** A day through the locale's own medium date pattern. */
    private fun day(date: LocalDate, locale: Locale): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .format(date)
}
