package com.dordatro.desktop.core.search.intent

import com.dordatro.desktop.core.search.unit.LocatorQuery

/**
 * What [ReferenceResolver] extracted from the question. An ambiguous resolution
 * is represented, not guessed: more than one candidate means the resolver made
 * no choice.
 */
public data class ResolvedReference(
    /** The single in-scope document the question explicitly names, if any. */
    val document: ScopedDocument?,
    /** All in-scope documents matching an equally-long name; two or more mean
     * the question named a file without saying which. */
    val candidates: List<ScopedDocument>,
    /** The position constraint the question states, if any. */
    val locator: LocatorQuery?,
    /** Where the mention sits in the question. */
    val mentionRange: IntRange?,
    /** The document was inherited from the previous answer rather than stated
     * in this question. */
    val carriedOver: Boolean,
) {
    /** Whether the question explicitly named any in-scope document. */
    public val mentionsDocument: Boolean get() = document != null || candidates.isNotEmpty()

    /** Whether the document reference matched more than one file name. */
    public val isAmbiguous: Boolean get() = document == null && candidates.size > 1

    /**
     * NONE is equal to what resolve returns when nothing is found. Carry-over needs a locator, so
     * that result has every field null, empty or false. Callers can therefore compare a result
     * with NONE using ==.
     */
    public companion object {
        /** The question names nothing and states no position. */
        public val NONE: ResolvedReference =
            ResolvedReference(document = null, candidates = emptyList(), locator = null, mentionRange = null, carriedOver = false)
    }
}
