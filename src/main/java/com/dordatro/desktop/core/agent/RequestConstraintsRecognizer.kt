/*
 * Derives RequestConstraints from one message using fixed regexes only. recognize tests each
 * pattern family on its own. Format and depth take the first matching pattern in a fixed order.
 * The comparison pattern supplies two entity sides, dimension matches are collected, and count and
 * ordinal words become numbers through the lookup tables.
 */
package com.dordatro.desktop.core.agent

import kotlin.text.Regex

/**
 * Deterministic, purely lexical detection of [RequestConstraints] from the CURRENT message.
 *
 * Every signal is EXPLICIT. When nothing is asked, every field stays null (or empty). The
 * model never participates in this; only the format/depth/count vocabulary and the ordinals
 * below are matched.
 */
object RequestConstraintsRecognizer {
    private val CHART =
        Regex("""(?i)\b(?:as\s+a\s+|in\s+a\s+)?(?:bar\s+|line\s+)?(?:chart|graph)\b|\bplot\b""")
    private val TABLE = Regex("""(?i)\b(?:as\s+a\s+|in\s+a\s+)?table\b|\btabulate\b""")
    private val LIST =
        Regex("""(?i)\b(?:as\s+a\s+|in\s+a\s+)?(?:bullet(?:ed)?\s+)?(?:list|bullets|bullet\s+points)\b|\benumerate\b""")
    private val PROSE = Regex("""(?i)\b(?:in\s+)?(?:prose|paragraphs?|narrative\s+form)\b""")

    private val BRIEF = Regex("""(?i)\b(?:brief(?:ly)?|short|concise|in\s+(?:one|a)\s+(?:sentence|line)|one-liner|tl;?dr)\b""")
    private val DETAILED = Regex("""(?i)\b(?:detailed|in\s+detail|thorough(?:ly)?|comprehensive|exhaustive|in\s+depth)\b""")

    /**
     * Both captures are lazy, so the first side ends at the first connector and the second at a
     * dimension preposition, punctuation or end: "compare sales and costs by region" gives sales
     * and costs.
     */
    private val COMPARE = Regex(
        """(?i)\b(?:compare|contrast|difference(?:s)?\s+between)\s+(.+?)\s+(?:and|vs\.?|versus|with|to)\s+(.+?)(?:\s+(?:by|per|in|as|for|over|across)\b|[,.?!]|$)""",
    )
    private val DIMENSION = Regex(
        """(?i)\b(?:by|per)\s+(year|month|quarter|region|country|team|category|type|author|chapter|section)\b""",
    )

    /**
     * The order of these words sets their values in ORDINAL_COUNTS, so it must stay ascending.
     */
    private const val NUMBER_WORDS = """one|two|three|four|five|six|seven|eight|nine|ten"""
    private val COUNT = Regex("""(?i)\b(?:top|first|list|give\s+me|name)\s+(\d{1,3}|$NUMBER_WORDS)\b""")
    private val PRIOR_ITEM = Regex(
        """(?i)\b(?:expand|elaborate|explain|more)\s+(?:on\s+)?(?:the\s+)?(first|second|third|fourth|fifth|1st|2nd|3rd|4th|5th)\s+(?:point|item|bullet|one|step|finding)\b""",
    )

    /**
     * Index plus one gives the value, so one maps to 1 and ten to 10.
     */
    private val ORDINAL_COUNTS =
        NUMBER_WORDS.split('|').withIndex().associate { (i, word) -> word to i + 1 }
    private val ORDINAL_INDEX = listOf(
        "first" to 1, "1st" to 1,
        "second" to 2, "2nd" to 2,
        "third" to 3, "3rd" to 3,
        "fourth" to 4, "4th" to 4,
        "fifth" to 5, "5th" to 5,
    ).toMap()

    fun recognize(message: String): RequestConstraints {
        // First match wins: "plot this as a table" gives CHART because CHART is checked before
        // TABLE.
        val format = when {
            CHART.containsMatchIn(message) -> RequestedFormat.CHART
            TABLE.containsMatchIn(message) -> RequestedFormat.TABLE
            LIST.containsMatchIn(message) -> RequestedFormat.LIST
            PROSE.containsMatchIn(message) -> RequestedFormat.PROSE
            else -> null
        }
        // BRIEF is checked first, so "short but detailed" gives BRIEF.
        val depth = when {
            BRIEF.containsMatchIn(message) -> RequestedDepth.BRIEF
            DETAILED.containsMatchIn(message) -> RequestedDepth.DETAILED
            else -> null
        }
        val compareSides = COMPARE.find(message)?.let { match ->
            listOf(match.groupValues[1], match.groupValues[2])
                .map { it.trim().trimEnd('.', '?', ',') }
        } ?: emptyList()
        // Lowercased and deduplicated in order of first appearance: "by Year, per year" gives only
        // year.
        val dimensions = DIMENSION
            .findAll(message)
            .map { it.groupValues[1].lowercase() }
            .distinct()
            .toList()
        val countText = COUNT.find(message)?.groupValues?.get(1)?.lowercase()
        // Only the first COUNT match counts; "top three" gives 3 from the word table, "top 12"
        // gives 12 from toIntOrNull.
        val count = countText?.let { ORDINAL_COUNTS[it] ?: it.toIntOrNull() }
        // "expand on the 2nd item" gives 2.
        val priorIndex = PRIOR_ITEM.find(message)?.let { ORDINAL_INDEX[it.groupValues[1].lowercase()] }

        return RequestConstraints(
            format = format,
            depth = depth,
            entities = compareSides,
            dimensions = dimensions,
            count = count,
            priorAnswerItem = priorIndex,
        )
    }
}
