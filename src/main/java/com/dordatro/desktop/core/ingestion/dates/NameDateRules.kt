package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateConfidence
import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import java.time.DateTimeException
import java.time.LocalDate

/**
 * Pure, side-effect-free extraction of a document date from a file or folder
 * NAME.
 *
 *  - The filename extension is stripped first, so it never affects matching.
 *  - Every date is range-checked against [EARLIEST_YEAR] and
 *    `today.year + 1`.
 *  - Folder names only count when the whole (trimmed) name IS the date
 *    (see [fromFolders]).
 */
internal object NameDateRules {

    /** Candidate names are truncated before scanning — a bounded regex input. */
    private const val MAX_NAME_LENGTH = 512

    /** Only the nearest ancestors of a file are folder candidates. */
    private const val MAX_FOLDER_LEVELS = 3

    /**
     * Lookarounds forbidding an immediately adjacent digit, keeping a short
     * digit run INSIDE a longer one from matching a date.
     */
    private const val NO_DIGIT_LEFT = "(?<!\\d)"
    /**
     * Without these, COMPACT_DAY would find 20240105 inside 1202401059, because here neither end
     * of a match may touch a digit.
     */
    private const val NO_DIGIT_RIGHT = "(?!\\d)"

    /**
     * Word bounds: a match may not touch a letter or digit, nor a `-`/`_`/`.`
     * that is itself joined to a digit on the far side.
     */
    private const val LEFT = "(?<![\\p{L}\\p{N}])(?<!\\d[-_.])"
    /**
     * The second lookahead stops 2024-05-32 from falling back to a MONTH match on 2024-05, since
     * -3 follows it.
     */
    private const val RIGHT = "(?![\\p{L}\\p{N}])(?![-_.]\\d)"

    /** `YYYY[-_.]MM[-_.]DD`, with the same separator used twice. */
    private val DAY = ("$NO_DIGIT_LEFT(\\d{4})([-_.])(\\d{2})\\2(\\d{2})$NO_DIGIT_RIGHT").toRegex()

    /** `YYYYMMDD` with no separators. */
    private val COMPACT_DAY = ("$NO_DIGIT_LEFT(\\d{4})(\\d{2})(\\d{2})$NO_DIGIT_RIGHT").toRegex()

    /** `YYYY[-_.]MM` — only reached when no full day matched. */
    private val MONTH = ("$LEFT(\\d{4})[-_.](\\d{2})$RIGHT").toRegex()

    /** A standalone, word-bounded four-digit year. */
    private val YEAR = ("$LEFT(\\d{4})$RIGHT").toRegex()

    /** Earliest year treated as plausible in a NAME. */
    private const val EARLIEST_YEAR = 1970

    /**
     * Best date inferable from a file NAME (extension stripped, bounded to
     * [MAX_NAME_LENGTH] characters), as a MEDIUM-confidence authored date.
     */
    fun fromFilename(name: String, today: LocalDate): DocumentDate? =
        detect(name.substringBeforeLast('.').take(MAX_NAME_LENGTH), today)?.let { (value, _) ->
            DocumentDate(DateKind.AUTHORED, value, DateSource.FILENAME, DateConfidence.MEDIUM)
        }

    /**
     * Best date inferable from FOLDER NAMES: the nearest folder, at most
     * [MAX_FOLDER_LEVELS] levels up, whose whole trimmed name is a date.
     * A name that merely contains a date is skipped.
     */
    fun fromFolders(folderNames: List<String>, today: LocalDate): DocumentDate? =
        folderNames.asReversed().take(MAX_FOLDER_LEVELS).firstNotNullOfOrNull { name ->
            detect(name, today)?.takeIf { (_, matched) -> matched == name.trim() }?.first
        }?.let { candidate(it, DateSource.FOLDER_PATH) }

    private fun candidate(value: DateValue, source: DateSource) =
        DocumentDate(
            DateKind.AUTHORED,
            value,
            source,
            DateConfidence.MEDIUM,
        )

    /** Strongest date embedded in one NAME, most precise rule first. */
    private fun detect(text: String, today: LocalDate): Pair<DateValue, String>? {
        // Rules run from most to least precise and the first plausible match returns, so a valid
        // day anywhere in the name beats a month or year elsewhere.
        DAY.findAll(text).forEach { match ->
            val (y, _, mo, d) = match.destructured
            val date = date(y.toInt(), mo.toInt(), d.toInt())
                ?: return@forEach // impossible calendar, e.g. 2024-02-30
            // A calendar-valid but out-of-range match, such as 1969-12-31, does not end this rule;
            // later matches of the same pattern are still tried.
            if (plausible(y.toInt(), today)) return DateValue.day(date) to match.value
        }
        COMPACT_DAY.findAll(text).forEach { match ->
            val (y, mo, d) = match.destructured
            val date = date(y.toInt(), mo.toInt(), d.toInt()) ?: return@forEach
            if (plausible(y.toInt(), today)) return DateValue.day(date) to match.value
        }
        MONTH.findAll(text).forEach { match ->
            val (y, mo) = match.destructured
            // Day 1 only validates the month, so 2024-13 is rejected here.
            val date = date(y.toInt(), mo.toInt(), 1) ?: return@forEach
            if (plausible(y.toInt(), today)) return DateValue.of(date, DatePrecision.MONTH) to match.value
        }
        YEAR.findAll(text).forEach { match ->
            val year = match.groupValues[1].toInt()
            // The second half of the pair is the exact matched text, which fromFolders compares
            // with the trimmed folder name.
            if (plausible(year, today)) return DateValue.year(year) to match.value
        }
        return null
    }

    private fun date(y: Int, m: Int, d: Int): LocalDate? = try {
        LocalDate.of(y, m, d)
    } catch (e: DateTimeException) {
        null
    }

    /**
     * The range is inclusive: with today in 2025 this accepts 1970 through 2026, allowing names
     * dated one year ahead.
     */
    private fun plausible(year: Int, today: LocalDate): Boolean =
        year in EARLIEST_YEAR..(today.year + 1)
}
