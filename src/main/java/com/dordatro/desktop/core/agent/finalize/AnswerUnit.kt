package com.dordatro.desktop.core.agent.finalize

/**
 * Sealed, so a `when` over units is exhaustive with exactly Text and Coverage.
 */
sealed interface AnswerUnit {
    val id: String

    /**
     * semanticText joins ranges with no separator, and an empty semantic list yields "".
     */
    data class Text(
        override val id: String,
        val kind: AnswerUnitKind,
        val range: AnswerRange,
        val semantic: List<AnswerRange>,
        /** Optional header range of the unit. */
        val header: AnswerRange? = null,
    ) : AnswerUnit {
        /** Concatenated text of the [semantic] ranges in [answer]. */
        fun semanticText(answer: CanonicalAnswer): String =
            semantic.joinToString("") { answer.textOf(it) }
    }

    data class Coverage(
        override val id: String,
        val statement: CoverageStatement,
    ) : AnswerUnit
}
