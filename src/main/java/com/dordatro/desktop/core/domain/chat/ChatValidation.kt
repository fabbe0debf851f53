package com.dordatro.desktop.core.domain.chat

/** Shared, pure validation primitives for the chat feature. */
object ChatValidation {
    /**
     * A user question must be non-blank after trimming and at most
     * [ChatConfig.maxQuestionCharacters] Unicode code points long.
     */
    fun validateQuestion(
        question: String,
        config: ChatConfig = ChatConfig.default,
    ) {
        // Both checks use the trimmed text, so leading and trailing whitespace never counts toward
        // the length limit.
        val trimmed = question.trim()
        if (trimmed.isEmpty()) {
            throw ChatException(ChatError.InvalidQuestion(ChatError.InvalidQuestionReason.BLANK))
        }
        // Counts code points rather than UTF-16 chars, so an emoji stored as a surrogate pair
        // counts once.
        if (trimmed.codePointCount(0, trimmed.length) > config.maxQuestionCharacters) {
            throw ChatException(ChatError.InvalidQuestion(ChatError.InvalidQuestionReason.TOO_LONG))
        }
    }

    /** Reject scopes larger than [ChatConfig.maxBrainsPerQuestion]. */
    fun validateScopeSize(
        scope: BrainScope,
        config: ChatConfig = ChatConfig.default,
    ) {
        // A scope exactly at the limit passes.
        if (scope.size > config.maxBrainsPerQuestion) {
            throw ChatException(
                ChatError.ScopeTooLarge(
                    scope.size,
                    config.maxBrainsPerQuestion,
                ),
            )
        }
    }
}
