/*
 * Classifies text into a bitmask of up to ten critical-evidence features, each found by testing
 * one regex anywhere in the text; scan builds the mask and of turns a stored mask back into its
 * features.
 */
package com.dordatro.desktop.core.agent.ledger

/**
 * The critical-evidence feature taxonomy; each feature owns one bit of a classification mask.
 */
enum class CriticalFeature(
    val bit: Int,
    val pattern: Regex,
) {
    NUMBER(0, Regex("""\d""")),
    PERCENT(1, Regex("""\d\s?%|\bper\s?cent\b|\bpercent(?:age)?\b""", RegexOption.IGNORE_CASE)),
    CURRENCY(2, Regex("""[$€£¥₹]\s?\d|\b\d[\d,.]*\s?(?:usd|eur|gbp|inr|dollars?|euros?)\b""", RegexOption.IGNORE_CASE)),
    /**
     * Any four-digit number starting with 19 or 20 counts as a date, so "2025 units" sets DATE as
     * well as NUMBER.
     */
    DATE(3, Regex("""\b(?:19|20)\d{2}\b|\b\d{1,2}[/.-]\d{1,2}[/.-]\d{2,4}\b|\b(?:jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec)[a-z]*\.?\s+\d{1,2}\b""", RegexOption.IGNORE_CASE)),
    COMPARATOR(4, Regex("""\b(?:below|above|under|over|at\s+least|at\s+most|up\s+to|more\s+than|less\s+than|fewer\s+than|greater\s+than|exceed(?:s|ing)?|no\s+more\s+than|times|twice|half)\b|[<>≤≥]""", RegexOption.IGNORE_CASE)),
    MODALITY(5, Regex("""\b(?:must|shall|may|should|required|prohibited|mandatory|optional)\b""", RegexOption.IGNORE_CASE)),
    NEGATION(6, Regex("""\b(?:not|no|never|none|without|except|unless|excluding)\b|n't\b""", RegexOption.IGNORE_CASE)),
    /**
     * This pattern is not case-insensitive, so the quoted-term branch needs a capital letter right
     * after the opening quote.
     */
    DEFINITION(7, Regex("""\b(?:means|is\s+defined\s+as|refers\s+to|shall\s+mean)\b|["“][A-Z][^"”]{1,40}["”]""")),
    ATTRIBUTION(8, Regex("""\b(?:according\s+to|said|stated|reported|estimated|found\s+that|claims?|alleged)\b""", RegexOption.IGNORE_CASE)),
    UNCERTAINTY(9, Regex("""\b(?:about|approximately|roughly|nearly|around|estimated|likely|may\s+be)\b""", RegexOption.IGNORE_CASE)),
    ;

    val mask: Int
        get() = 1 shl bit

    companion object {
        /** Expands a stored classification mask into its set of features. */
        fun of(mask: Int): Set<CriticalFeature> = entries.filterTo(mutableSetOf()) { mask and it.mask != 0 }

        /**
         * Every pattern is tested, whatever earlier ones matched; for "at least 5%" the mask is
         * NUMBER, PERCENT and COMPARATOR, 1 + 2 + 16 = 19.
         */
        fun scan(text: String): Int = entries.fold(0) { acc, feature ->
            if (feature.pattern.containsMatchIn(text)) acc or feature.mask else acc
        }
    }
}
