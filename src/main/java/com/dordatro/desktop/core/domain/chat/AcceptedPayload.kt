/*
 * Models an accepted payload as a closed set of two variants that callers can match exhaustively;
 * category splits them, since Answer rejects NEEDS_INPUT at construction and Clarification always
 * reports it.
 */
package com.dordatro.desktop.core.domain.chat

/** An accepted payload: either an answer or a request for clarification. */
sealed interface AcceptedPayload {
    val category: AnswerCategory

    data class Answer(
        val content: String,
        val citations: List<MessageCitationDraft>,
        override val category: AnswerCategory,
        val check: AnswerCheck? = null,
        val presentation: AnswerPresentation? = null,
        val degraded: AnswerDegraded? = null,
    ) : AcceptedPayload {
        init {
            require(category != AnswerCategory.NEEDS_INPUT) {
                "a clarification is a Clarification payload"
            }
        }
    }

    data class Clarification(
        val content: String,
        val choices: List<ClarificationChoice>,
        val choiceSetHandle: String?,
    ) : AcceptedPayload {
        /**
         * Computed rather than stored, so a clarification can never carry another category.
         */
        override val category: AnswerCategory
            get() = AnswerCategory.NEEDS_INPUT
    }
}
