/*
 * Builds the compiled pattern list once, at construction, and applies every entry to the text on
 * each detect call. A pattern whose category, regex or validator name throws
 * IllegalArgumentException is left out, and its position is recorded in compileErrors. Each
 * non-empty match that passes its validator becomes a span at full confidence, stamped with this
 * detector's kind, id and version. Overlapping matches from different patterns are all kept, then
 * sorted by start.
 */
package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind
import com.dordatro.desktop.core.settings.PiiPatternConfig

/**
 * Detects PII with user-configured regex patterns. Patterns that fail to compile are skipped and
 * their indices kept in [compileErrors].
 */
class RegexPiiDetector(patterns: List<PiiPatternConfig>) : PiiDetector {

    override val kind = PiiDetectorKind.REGEX
    override val id = ID
    override val version = VERSION

    private class Compiled(
        val category: PiiCategory,
        val regex: Regex,
        val validator: PatternValidators.Kind,
    )

    private val compiled: List<Compiled>

    /** Indices of configured patterns that do not compile. */
    val compileErrors: List<Int>

    init {
        val errors = mutableListOf<Int>()
        compiled = patterns.mapIndexedNotNull { index, pattern ->
            try {
                Compiled(
                    category = PiiCategory.valueOf(pattern.category),
                    regex = Regex(pattern.regex),
                    validator = PatternValidators.Kind.valueOf(pattern.validator),
                )
            } catch (_: IllegalArgumentException) {
                // The index is the pattern's position in the configured list, so failures at 0 and
                // 2 record [0, 2] even though later patterns shift up in compiled.
                errors += index
                null
            }
        }
        compileErrors = errors
    }

    override fun detect(text: String): List<DetectedSpan> {
        if (text.isEmpty()) return emptyList()

        val found = ArrayList<DetectedSpan>()
        compiled.forEach { pattern ->
            pattern.regex.findAll(text).forEach matches@{ match ->
                val value = match.value
                // A pattern such as `a*` can match zero characters, which would make a zero-width
                // span.
                if (value.isEmpty()) return@matches
                if (!PatternValidators.validate(pattern.validator, value)) return@matches
                // match.range is inclusive, so end adds one: a match on "abc" at index 5 gives
                // start 5 and end 8.
                found += DetectedSpan(
                    start = match.range.first,
                    end = match.range.last + 1,
                    category = pattern.category,
                    confidence = REGEX_CONFIDENCE,
                    detector = kind,
                    detectorId = id,
                    detectorVersion = version,
                )
            }
        }
        // On equal starts the longer span comes first, so [3,10) precedes [3,6).
        return found.sortedWith(compareBy({ it.start }, { -it.length }))
    }

    companion object {
        const val ID = "regex"

        // Provenance, recorded on every span this detector stamps.
        const val VERSION = "1"

        // Regex matches are deterministic, so they carry full confidence.
        const val REGEX_CONFIDENCE = 1.0
    }
}
