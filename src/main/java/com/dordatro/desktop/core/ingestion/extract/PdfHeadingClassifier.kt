package com.dordatro.desktop.core.ingestion.extract

import java.util.Locale

// Named constants for the classification rules
private const val MAX_HEADING_LENGTH = 50
private const val MAX_CJK_HEADING_LENGTH = 20
private const val MAX_HEADING_WORDS = 15
private const val MIN_ALL_CAPS_LENGTH = 3

private const val BOLD_POINTS = 2
private const val LARGER_SIZE_POINTS = 2
private const val SHORT_POINTS = 1
private const val ALL_CAPS_POINTS = 2
private const val CJK_LONG_PENALTY = 2

/**
 * Example: bold (2) plus short (1) scores 3, which is enough for Latin text but not for CJK text,
 * which needs 4.
 */
private const val CONFIDENCE_THRESHOLD = 3
private const val CJK_CONFIDENCE_THRESHOLD = 4

private const val LARGER_SIZE_RATIO = 1.2f
private const val ABNORMAL_SIZE_RATIO = 5.0f

private const val H1_SIZE_RATIO = 1.5f
private const val H2_SIZE_RATIO = 1.3f
private const val H3_SIZE_RATIO = 1.1f

private const val H1_LEVEL = 1
private const val H2_LEVEL = 2
private const val H3_LEVEL = 3
private const val DEFAULT_HEADING_LEVEL = 4
private const val MAX_HEADING_LEVEL = 6

/** Structural markdown heading classifier for one PDF line. */
internal object PdfHeadingClassifier {
    sealed interface Classification {
        /** Not a heading; plain body text. */
        data object Body : Classification

        /**
         * Confident enough to look like a heading but far larger than the modal body size, so it
         * is not treated as a real heading.
         */
        data object AbnormalHeading : Classification

        data class Heading(val level: Int) : Classification
    }

    /** The features the classifier reads off one line. */
    private data class Signals(
        val trimmed: String,
        val fontSizePt: Float,
        val modalFontSizePt: Float,
        val isBold: Boolean,
        val containsCjk: Boolean,
        val allCaps: Boolean,
        val isShort: Boolean,
    ) {
        /** A short line led by a numeric marker ("3.2.1 Implementation"). */
        val isNumberedHeading: Boolean get() = isShort && NUMBERED_PREFIX_REGEX.containsMatchIn(trimmed)

        /** The weighted-signal confidence bar this line's script has to clear to count as a heading. */
        val threshold: Int get() =
            if (containsCjk) CJK_CONFIDENCE_THRESHOLD else CONFIDENCE_THRESHOLD
    }

    fun classify(text: String, fontSizePt: Float, isBold: Boolean, modalFontSizePt: Float): Classification {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return Classification.Body
        // A line too long to be a heading.
        if (trimmed.length > MAX_HEADING_LENGTH) return Classification.Body

        val containsCjk = containsCjk(trimmed)
        val s = Signals(
            trimmed = trimmed,
            fontSizePt = fontSizePt,
            modalFontSizePt = modalFontSizePt,
            isBold = isBold,
            containsCjk = containsCjk,
            allCaps = isAllCaps(trimmed),
            isShort = trimmed.split(WHITESPACE_REGEX).count { it.isNotEmpty() } < MAX_HEADING_WORDS,
        )

        // Confidence is checked first, so only confident lines can be abnormal; the abnormal check
        // comes before any level is assigned.
        return when {
            // Not confident enough to be a heading.
            confidence(s) < s.threshold -> Classification.Body
            // Vastly exceeds the modal body size (beyond H1 scale): treated as abnormal, not a heading.
            fontSizePt > modalFontSizePt * ABNORMAL_SIZE_RATIO -> Classification.AbnormalHeading
            else -> Classification.Heading(headingLevel(s))
        }
    }

    private fun confidence(s: Signals): Int {
        var score = 0
        if (s.isBold) score += BOLD_POINTS
        if (s.fontSizePt > s.modalFontSizePt * LARGER_SIZE_RATIO) score += LARGER_SIZE_POINTS
        if (s.isShort) score += SHORT_POINTS
        // CJK characters have no case, so such text can equal its own uppercase and would
        // otherwise score as all caps.
        if (s.allCaps && !s.containsCjk) score += ALL_CAPS_POINTS
        if (s.containsCjk && s.trimmed.length > MAX_CJK_HEADING_LENGTH) score -= CJK_LONG_PENALTY
        return score
    }

    private fun headingLevel(s: Signals): Int {
        val level = when {
            // With a modal size of 10pt, the cut-offs are 15pt for H1, 13pt for H2 and 11pt for
            // H3.
            s.fontSizePt >= s.modalFontSizePt * H1_SIZE_RATIO -> H1_LEVEL
            // An all-caps line is at least H2, even at body size.
            s.fontSizePt >= s.modalFontSizePt * H2_SIZE_RATIO || (s.allCaps && !s.containsCjk) -> H2_LEVEL
            s.fontSizePt >= s.modalFontSizePt * H3_SIZE_RATIO || (s.isBold && s.isShort) -> H3_LEVEL
            else -> DEFAULT_HEADING_LEVEL
        }
        // A numbered heading takes its level from the depth of its numeric prefix instead.
        if (s.isNumberedHeading) {
            val numericPrefix = s.trimmed.takeWhile { it.isDigit() || it == '.' || it == ' ' }
            // For "3.2.1 Implementation", the prefix "3.2.1 " has two dots, which gives level 3.
            // Deeper prefixes stop at level 6.
            val prefixLevel = numericPrefix.count { it == '.' } + 1
            return minOf(prefixLevel, MAX_HEADING_LEVEL)
        }
        return level
    }

    private fun isAllCaps(text: String): Boolean =
        text.any { it.isLetter() } && text == text.uppercase(Locale.ROOT) && text.length > MIN_ALL_CAPS_LENGTH

    private fun containsCjk(text: String): Boolean =
        text.codePoints().anyMatch { Character.UnicodeScript.of(it) in CJK_SCRIPTS }

    private val CJK_SCRIPTS = setOf(
        Character.UnicodeScript.HAN,
        Character.UnicodeScript.HIRAGANA,
        Character.UnicodeScript.KATAKANA,
        Character.UnicodeScript.HANGUL,
    )

    private val WHITESPACE_REGEX = "\\s+".toRegex()
    private val NUMBERED_PREFIX_REGEX = Regex("""^\d+(\.\d+)*\s+""")
}
