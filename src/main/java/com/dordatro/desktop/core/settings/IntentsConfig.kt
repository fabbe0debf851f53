package com.dordatro.desktop.core.settings

import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import kotlinx.serialization.Serializable

/**
 * User-governed source rules for the advanced answer intents:
 * page/line/heading location routing, repeated-identifier exact mentions,
 * exhaustive coverage, and global index aggregation.
 */
@Serializable
data class IntentsConfig(
    /** Location markers in the query, each tagged with a
     * [LocationPatternKind] name. */
    val locationPatterns: List<LocationPatternConfig> = DEFAULT_LOCATION_PATTERNS,
    /** Identifier shapes (Bates-style codes, long numbers, hyphenated
     * control numbers). */
    val identifierPatterns: List<String> = DEFAULT_IDENTIFIER_PATTERNS,
    /** Regexes signalling an exhaustive mention ask ("find all…",
     * "every occurrence of …"). */
    val exhaustiveCues: List<String> = DEFAULT_EXHAUSTIVE_CUES,
    /** Regexes signalling a whole-index aggregation ("across all my
     * directories", "summarize…", "major themes"). */
    val globalCues: List<String> = DEFAULT_GLOBAL_CUES,
    /** Extensions shown as the automatic index universe; defaults to every
     * supported document type, sorted. */
    val documentExtensions: List<String> = SupportedDocumentType.allExtensions.sorted(),
    /** Minimum number of mention tokens; must be at least 1. */
    val minMentionTokens: Int = 2,
    /** Words ignored when extracting mention tokens. */
    val stopWords: List<String> = DEFAULT_STOP_WORDS,
) {
    /** Reports a mention-token minimum below 1, and a location pattern with
     * an unknown kind or any pattern that is blank or fails to compile. */
    fun validate(): List<ConfigError> {
        val errors = mutableListOf<ConfigError>()
        if (minMentionTokens < 1) {
            errors += ConfigError.KnowledgeIntentMentionTokensInvalid
        }
        // Kinds must match an enum constant name exactly, including case.
        val kinds = LocationPatternKind.entries.map(LocationPatternKind::name)
        // All four pattern lists are checked as regexes, but stopWords and documentExtensions are
        // not.
        val regexes = locationPatterns.map { it.regex } +
            identifierPatterns + exhaustiveCues + globalCues
        // An unknown kind skips the compile check, so this branch and the next add at most one
        // pattern error between them.
        if (locationPatterns.any { it.kind !in kinds }) {
            errors += ConfigError.KnowledgeIntentPatternInvalid
        } else if (regexes.any { !it.compiles() }) {
            errors += ConfigError.KnowledgeIntentPatternInvalid
        }
        return errors
    }

    /**
     * Blank strings count as invalid even though they compile. runCatching turns a syntax error
     * from Regex into false instead of throwing.
     */
    private fun String.compiles(): Boolean =
        isNotBlank() && runCatching { Regex(this) }.isSuccess

    companion object {
        /**
         * One kind can have several shapes; HEADING has three. "pages 3–7" yields groups "3" and
         * "7". The page-label shape needs Roman numerals or one or two letters before the digits,
         * so "page 12" fits only PAGE.
         */
        val DEFAULT_LOCATION_PATTERNS = listOf(
            LocationPatternConfig(
                "PAGE_RANGE",
                """(?i)\b(?:pages?|pp?\.?)\s*(\d{1,6})\s*(?:-|–|—|to|through)\s*(\d{1,6})\b""",
            ),
            LocationPatternConfig(
                "PAGE",
                """(?i)\b(?:page|pg\.?|p\.)\s*(\d{1,6})\b""",
            ),
            LocationPatternConfig(
                "LABEL",
                """(?i)\b(?:page|pg\.?|p\.)\s*([ivxlcdm]{1,7}|[A-Za-z]{1,2}-?\d{1,5})\b""",
            ),
            LocationPatternConfig(
                "LINE_RANGE",
                """(?i)\blines?\s*(\d{1,7})\s*(?:-|–|—|to|through)\s*(\d{1,7})\b""",
            ),
            LocationPatternConfig(
                "LINE",
                """(?i)\bline\s*(\d{1,7})\b""",
            ),
            LocationPatternConfig(
                "HEADING",
                "(?i)\\bunder\\s+(?:the\\s+)?[\"“']([^\"”'’]{2,80})[\"”'’]",
            ),
            LocationPatternConfig(
                "HEADING",
                "(?i)\\b(?:section|clause|heading)\\s+[\"“']([^\"”'’]{2,80})[\"”'’]",
            ),
            LocationPatternConfig(
                "HEADING",
                // Unquoted name stops before a trailing section|clause so
                // "the force majeure clause" does not eat its own keyword.
                "(?i)\\bthe\\s+[\"“']?([\\p{L}\\p{N}][\\p{L}\\p{N} &/\\-]{1,60}?)[\"”']?\\s+(?:section|clause)\\b",
            ),
            LocationPatternConfig(
                "LABEL",
                """(?i)\bbates\s+(?:no\.?\s*|number\s+)?([A-Z]{2,}[ \-]?\d{3,})\b""",
            ),
        )

        /**
         * No (?i) flag, so codes must be uppercase. "ABC00123" matches the first shape, "1234567"
         * the second, and "AB-12-CD" the third; "abc00123" matches none.
         */
        val DEFAULT_IDENTIFIER_PATTERNS = listOf(
            """\b[A-Z]{2,}\d{3,}\b""",
            """\b\d{6,}\b""",
            """\b[A-Z0-9]{2,}(?:-[A-Z0-9]{2,}){1,}\b""",
        )

        /**
         * "find me all" matches the first cue and "every mention" the second.
         */
        val DEFAULT_EXHAUSTIVE_CUES = listOf(
            """(?i)\b(?:find|list|show|give|get|pull|collect|enumerate)\b(?:\s+me)?\s+(?:all|every|each)\b""",
            """(?i)\b(?:all|every|each)\s+(?:the\s+)?(?:occurrences?|mentions?|references?|instances?|places?|passages?|sections?|paragraphs?|pages?)\b""",
        )

        /**
         * All cues ignore case, so "Summarize" and "ACROSS MY" both count as global.
         */
        val DEFAULT_GLOBAL_CUES = listOf(
            """(?i)\bacross\s+(?:all|every|the|my|our)\b""",
            """(?i)\ball\s+(?:the\s+|my\s+|our\s+|these\s+)?(?:contracts|documents|files|sources|agreements|cases|notes|reports)\b""",
            """(?i)\boverall\b""",
            """(?i)\bsummar(?:y|ies|ize|ise|ized|ised|izing|ising)\b""",
            """(?i)\b(?:main|major|key|top|biggest|common)\s+(?:themes?|risks?|points?|findings?|issues?|takeaways?|topics?)\b""",
        )

        // Default words ignored when extracting mention tokens.
        val DEFAULT_STOP_WORDS = listOf(
            "a", "an", "the", "of", "in", "on", "at", "to", "for", "from",
            "with", "by", "and", "or", "about", "that", "this", "these",
            "those", "me", "my", "our", "us", "is", "are", "was", "were",
            "be", "do", "does", "did", "what", "which", "where", "who",
            "whom", "how", "please", "any", "all", "every", "each", "it",
            "its", "there", "here", "find", "list", "show", "give", "get",
            "mention", "mentions", "occurrence", "occurrences", "reference",
            "references", "instance", "instances", "passage", "passages",
            "place", "places",
        )
    }
}
