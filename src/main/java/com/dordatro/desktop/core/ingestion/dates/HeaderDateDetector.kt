package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateConfidence
import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import com.dordatro.desktop.core.pii.SpanMerger
import java.text.Normalizer
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

/**
 * Reads a document's own stated issue / effective date out of its header
 * lines.
 *
 * A document states its date near its *top*: `"2024年 5月 9日"`,
 * `"Zurich, 17 März 2023"`, `"Datum: 28.06.2025"`, `"Date of Issue: 20/02/2014"`.
 * Detection works from the shape of the date itself (month and weekday
 * names from the runtime's locale data for every release language), a small
 * list of calendar labels, and a guard that keeps birth lines and long body
 * lines out.
 *
 * Conservative by construction: a near-miss is rejected rather than coerced.
 */
object HeaderDateDetector {
    /** Only the document head is considered. Stated dates live there. */
    const val MAX_BLOCKS = 40

    /**
     * A character budget for the same head, because [MAX_BLOCKS] counts
     * blocks, and a single block may be very long.
     */
    const val MAX_CHARS = 4_000

    /** Stop looking once this many dates are found. */
    const val MAX_CANDIDATES = 5

    /** Lines are cut to this length before matching. */
    private const val MAX_LINE_CHARS = 200

    /** Bare datelines are shorter still: `"Basel, March 17, 2023"`. */
    private const val MAX_DATELINE_CHARS = 60

    /** Dates before this year are not taken as issue dates. */
    private const val EARLIEST_YEAR = 1970

    /** Largest day and month numbers accepted before [LocalDate] checks the rest. */
    private const val MAX_DAY = 31
    private const val MONTHS = 12

    /** The 8 release languages. */
    val RELEASE_LANGUAGES = listOf("en", "de", "es", "fr", "hi", "ta", "ja", "zh")

    /** Calendar-document labels per release language. */
    private val LABELS: List<String> =
        listOf(
            // English
            "date", "dated", "effective date", "date of issue", "issue date",
            "issued", "issued on", "as of",
            // German
            "datum", "stand", "gültig ab", "ausgestellt am", "erstellt am",
            // Spanish
            "fecha", "fecha de emisión", "fecha efectiva",
            "fecha de entrada en vigor", "vigente desde",
            // French
            "date d'effet", "date d'émission", "fait le", "en date du",
            // Hindi
            "दिनांक", "तारीख", "तिथि",
            // Tamil
            "தேதி", "நாள்",
            // Japanese
            "日付", "作成日", "発行日", "施行日",
            // Chinese
            "日期", "发布日期", "生效日期", "签发日期",
        )

    /** Languages whose numeric dates are written day-first. */
    private val DAY_FIRST = setOf("de", "es", "fr", "hi", "ta")

    /**
     * Month-name forms gathered from the JVM's own locale data. Coverage
     * follows the runtime: a name the runtime does not ship never reaches
     * this table.
     */
    private val MONTH_STYLES =
        listOf(TextStyle.FULL, TextStyle.SHORT, TextStyle.FULL_STANDALONE, TextStyle.SHORT_STANDALONE)

    private val monthByName: Map<String, Month> =
        buildMap {
            for (tag in RELEASE_LANGUAGES) {
                val locale = Locale.forLanguageTag(tag)
                for (month in Month.entries) {
                    for (style in MONTH_STYLES) {
                        // The trailing dot is dropped so "mär." and "mär" share a key. MONTH
                        // accepts the dot as optional.
                        val name = fold(month.getDisplayName(style, locale)).trimEnd('.')
                        // Names containing digits or shorter than two characters are skipped,
                        // since the CJK forms read numeric months themselves. On a clash, the
                        // first language in RELEASE_LANGUAGES wins.
                        if (name.length >= 2 && name.none(Char::isDigit)) putIfAbsent(name, month)
                    }
                }
            }
        }

    /** Weekday names, so `"Mittwoch, 17. März 2023"` is not cut off at the comma. */
    private val weekdayNames: List<String> =
        RELEASE_LANGUAGES.flatMap { tag ->
            val locale = Locale.forLanguageTag(tag)
            DayOfWeek.entries.flatMap { day ->
                listOf(TextStyle.FULL, TextStyle.SHORT)
                    .map { style -> fold(day.getDisplayName(style, locale)).trimEnd('.') }
            }
        }.filter { it.length >= 2 }.distinct()

    /** Longest first, so `"marzo"` is not eaten as `"mar"` + `"zo"`. */
    private fun alternation(words: Collection<String>): String =
        words.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }

    private val MONTH = "(?<month>${alternation(monthByName.keys)})\\.?"
    private val WEEKDAY = "(?:(?:${alternation(weekdayNames)})\\.?,?\\s+)?"

    /** English ordinal suffixes and the Romance ordinal marks. */
    private const val ORDINAL = "(?:st|nd|rd|th|er|º|°|\\.)?"

    /**
     * Surface shapes, tried in order. Every alternative is anchored at the
     * start of the text it is matched against, and
     * [SpanMerger.birthContext] vetoes birth dates afterwards.
     */
    private val FORMS: List<Pair<Regex, Form>> =
        listOf(
            // 2024-05-09, optionally preceded by a weekday name.
            Regex("^$WEEKDAY(?<y>\\d{4})-(?<m>\\d{2})-(?<d>\\d{2})(?!\\d)") to Form.ISO,
            // 2024年5月9日 / 2024 年 5 月 9 日
            Regex("^(?<y>\\d{4})\\s*年\\s*(?<m>\\d{1,2})\\s*月\\s*(?<d>\\d{1,2})\\s*日") to Form.CJK,
            // 2024年5月
            Regex("^(?<y>\\d{4})\\s*年\\s*(?<m>\\d{1,2})\\s*月(?!\\s*\\d)") to Form.CJK_MONTH,
            // 9 de mayo de 2024 | 9 May 2024 | 9. Mai 2024
            Regex(
                "^$WEEKDAY(?<d>\\d{1,2})$ORDINAL\\s*(?:de\\s+)?$MONTH\\s*(?:de\\s+|,\\s*)?(?<y>\\d{4})(?!\\d)",
            ) to Form.WRITTEN,
            // May 9, 2024
            Regex(
                "^$WEEKDAY$MONTH\\s+(?<d>\\d{1,2})$ORDINAL,?\\s+(?<y>\\d{4})(?!\\d)",
            ) to Form.WRITTEN,
            // January 2024 | mayo de 2024 — month + year with no day.
            Regex("^$MONTH\\s+(?:de\\s+)?(?<y>\\d{4})(?!\\d)") to Form.WRITTEN_MONTH,
            // 05/07/2023, 12.04.2019, 31-12-2020, 2023/07/05.
            Regex("^$WEEKDAY(?<a>\\d{1,4})[./-](?<b>\\d{1,2})[./-](?<c>\\d{2,4})(?!\\d)") to Form.NUMERIC,
        ).map { (regex, form) -> Regex(regex.pattern, setOf(RegexOption.IGNORE_CASE)) to form }

    /** `"Datum: 28.06.2025"`. The date is read from the rest of the line after the colon. */
    private val LABELLED =
        Regex("^\\s*(?:${alternation(LABELS.map(::fold))})\\s*[:：]\\s*(?<rest>.+)$", setOf(RegexOption.IGNORE_CASE))

    /**
     * A dateline is a date sitting on its own line: `"Basel, March 17, 2023"`,
     * `"Berlin, den 3. April 2024"`, preceded by at most a short place name.
     * The rest of the line must be *only* the date (see [parseAt]).
     */
    private val DATELINE_PREFIX =
        Regex(
            "^(?:\\p{L}[\\p{L}\\p{M} .'’-]{0,38},\\s*)?(?:(?:le|den|am)\\s+)?",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Candidate dates in the document head, in reading order, at most
     * [MAX_CANDIDATES]. Exact duplicates collapse. [language] decides the
     * field order of ambiguous numeric dates (`"05/07/2012"`).
     */
    fun detect(
        blocks: List<String>,
        language: String?,
        today: LocalDate,
    ): List<DocumentDate> {
        val found = ArrayList<DocumentDate>()
        var budget = MAX_CHARS
        // MAX_BLOCKS limits blocks, not lines. Line separators do not count toward the budget.
        for (raw in blocks.asSequence().take(MAX_BLOCKS).flatMap { it.lineSequence() }) {
            // The budget is checked before it is spent, so the line that crosses it is still read.
            // A single 5,000-character first line is examined, cut to 200 characters, before the
            // loop stops.
            if (budget <= 0 || found.size >= MAX_CANDIDATES) break
            budget -= raw.length
            // The cut applies to folded text, which is also what the label, month and weekday
            // tables are built from.
            val line = fold(raw.trim()).take(MAX_LINE_CHARS)
            if (line.isEmpty()) continue

            val labelled = LABELLED.matchEntire(line)
            val candidate =
                if (labelled != null) {
                    // After a label, the date may be followed by more text.
                    parseAt(line, labelled.groups["rest"]!!.range.first, language, today, wholeLine = false)
                } else {
                    // Unlabelled lines over 60 characters are treated as body text, not datelines.
                    // DATELINE_PREFIX is fully optional, so it always matches, at least as an
                    // empty prefix.
                    if (line.length > MAX_DATELINE_CHARS) null
                    // A dateline may open with a place name; nothing but
                    // the date may follow it.
                    else parseAt(line, DATELINE_PREFIX.find(line)?.let { it.range.last + 1 } ?: 0, language, today, wholeLine = true)
                }
            // Equal candidates are dropped, and the first occurrence keeps its place.
            if (candidate != null && candidate !in found) found.add(candidate)
        }
        return found
    }

    /**
     * Read a date starting at [start] of [line]. With [wholeLine], nothing
     * but the date (and a closing full stop) may follow it. The birth guard
     * is checked against the whole line.
     */
    private fun parseAt(
        line: String,
        start: Int,
        language: String?,
        today: LocalDate,
        wholeLine: Boolean,
    ): DocumentDate? {
        // start indexes the full line. The birth guard gets start plus the match offset, so it
        // sees any label or place name before the date.
        val rest = line.substring(start)
        for ((regex, form) in FORMS) {
            val match = regex.find(rest) ?: continue
            // The first form that matches decides. Trailing text on a dateline rejects the whole
            // line instead of trying a later form. Only whitespace and closing full stops ("." or
            // "。") may follow the date.
            if (wholeLine && rest.substring(match.range.last + 1).trim().trimEnd('.', '。').isNotEmpty()) return null

            // "Geburtsdatum: 03.05.1885" is a date, just not the document's.
            if (SpanMerger.birthContext(line, start + match.range.first)) return null

            // A date that matches a form but cannot exist, such as 2023-02-30, also ends the
            // search for this line.
            val (value, confidence) = read(match, form, language) ?: return null
            if (value.start.year < EARLIEST_YEAR) return null
            // One day of lead is allowed. With today = 2024-05-09, 2024-05-10 passes and
            // 2024-05-11 is rejected.
            if (value.start > today.plusDays(1)) return null
            return DocumentDate(DateKind.AUTHORED, value, DateSource.CONTENT_HEADER, confidence)
        }
        return null
    }

    private fun read(
        match: MatchResult,
        form: Form,
        language: String?,
    ): Pair<DateValue, DateConfidence>? =
        when (form) {
            Form.ISO, Form.CJK -> {
                val date = date(match.readInt("y")!!, match.readInt("m")!!, match.readInt("d")!!)
                date?.let { DateValue.day(it) to DateConfidence.HIGH }
            }
            Form.CJK_MONTH -> {
                // Month-only forms pass the 1st of the month, with MONTH precision.
                val date = date(match.readInt("y")!!, match.readInt("m")!!, 1)
                date?.let { DateValue.of(it, DatePrecision.MONTH) to DateConfidence.HIGH }
            }
            Form.WRITTEN -> {
                val month = match.readMonth() ?: return null
                val date = date(match.readInt("y")!!, month, match.readInt("d")!!)
                date?.let { DateValue.day(it) to DateConfidence.HIGH }
            }
            Form.WRITTEN_MONTH -> {
                val month = match.readMonth() ?: return null
                val date = date(match.readInt("y")!!, month, 1)
                date?.let { DateValue.of(it, DatePrecision.MONTH) to DateConfidence.HIGH }
            }
            // cDigits counts the digits as written, so "0023" and "23" are told apart even though
            // both read as 23.
            Form.NUMERIC -> numeric(match.readInt("a")!!, match.readInt("b")!!, match.readInt("c")!!, match.groups["c"]!!.value.length, language)
        }

    /**
     * Numeric dates are read by the four-digit year's position. A leading
     * four-digit year reads year-month-day; otherwise the year must be the
     * last field, written with four digits, and the order of the other two
     * fields is resolved as far as it can be.
     */
    private fun numeric(
        a: Int,
        b: Int,
        c: Int,
        cDigits: Int,
        language: String?,
    ): Pair<DateValue, DateConfidence>? {
        // A leading field of 1000 or more is a year. "2023/07/05" reads year-month-day with no
        // ambiguity check.
        if (a >= 1000) {
            val date = date(a, b, c) ?: return null
            return DateValue.day(date) to DateConfidence.MEDIUM
        }
        // A two-digit trailing year, as in "05/07/23", is never read.
        if (cDigits != 4) return null
        // For "05/07/2023", day-first gives 2023-07-05 and month-first gives 2023-05-07, so the
        // date is ambiguous. "13/07/2023" has only the day-first reading, and "07/07/2023" reads
        // the same both ways, so neither is ambiguous.
        val dayFirst = date(c, b, a)
        val monthFirst = date(c, a, b)
        val ambiguous = dayFirst != null && monthFirst != null && dayFirst != monthFirst
        // When both readings are valid and differ, a day-first language
        // decides; otherwise day-first is kept at low confidence.
        return when {
            !ambiguous -> (dayFirst ?: monthFirst)?.let { DateValue.day(it) to DateConfidence.MEDIUM }
            // For any other language, or none, day-first is still chosen but marked LOW.
            language in DAY_FIRST -> DateValue.day(dayFirst!!) to DateConfidence.MEDIUM
            else -> DateValue.day(dayFirst!!) to DateConfidence.LOW
        }
    }

    /**
     * The range check turns month 13 or day 0 into null up front. LocalDate.of still rejects day
     * 31 in a 30-day month and February 29 outside leap years.
     */
    private fun date(
        year: Int,
        month: Int,
        day: Int,
    ): LocalDate? =
        if (month !in 1..MONTHS || day !in 1..MAX_DAY) {
            null
        } else {
            try {
                LocalDate.of(year, month, day)
            } catch (e: DateTimeException) {
                null
            }
        }

    /**
     * Lowercase, and strip combining marks that follow Latin letters, so
     * `"März"` folds to `"marz"`. Marks on other scripts are kept.
     */
    private fun fold(text: String): String {
        // Root-locale lowercasing keeps folding the same whatever the default locale is.
        val decomposed = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        // Only a mark directly after a Latin letter is dropped, so "é" folds to "e". Marks after
        // Devanagari or Tamil letters, or after another mark, are kept. NFC then recombines what
        // remains.
        return decomposed
            .filterIndexed { index, c ->
                Character.getType(c) != Character.NON_SPACING_MARK.toInt() ||
                    index <= 0 ||
                    decomposed[index - 1].code >= LATIN_LIMIT
            }.let { Normalizer.normalize(it, Normalizer.Form.NFC) }
    }

    /** First code point past the Latin letter blocks. */
    private const val LATIN_LIMIT = 0x250

    /**
     * Numeric groups hold at most four ASCII digits, so toInt cannot overflow or throw.
     */
    private fun MatchResult.readInt(name: String): Int? = groups[name]?.value?.toInt()

    /**
     * The match comes from a folded line, so lowercasing and trimming the dot reproduces a
     * monthByName key.
     */
    private fun MatchResult.readMonth(): Int? = groups["month"]?.value?.lowercase(Locale.ROOT)?.let { monthByName[it.trimEnd('.')] }?.value

    private enum class Form { ISO, CJK, CJK_MONTH, WRITTEN, WRITTEN_MONTH, NUMERIC }
}
