package com.dordatro.desktop.core.domain.chat

/**
 * Outcome of appending a completion: only [Committed] appended anything and carries the message
 * with its category; every other case committed nothing.
 */
sealed interface CompletionResult {
    data class Committed(val message: ChatMessage, val category: AnswerCategory) : CompletionResult
    /** The turn was lost to a cancellation; nothing was committed. */
    data object LostToCancellation : CompletionResult
    /** The turn was lost to a revocation; nothing was committed. */
    data object LostToRevocation : CompletionResult
    /** The turn's target was revised under it; nothing was committed. */
    data object LostToRevision : CompletionResult
    /** A newer materialization was published during the turn; nothing was committed. */
    data object LostToMaterialization : CompletionResult
    /** The message id was already completed — nothing appended this time. */
    data object AlreadyCompleted : CompletionResult
}
