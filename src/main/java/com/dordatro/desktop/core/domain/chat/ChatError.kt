/*
 * Defines the closed set of chat failures. Each variant returns a fixed code string through a
 * getter. Data classes carry the ids, sizes or status behind a failure, and data objects stand for
 * failures with no detail. Enum fields split sub-cases without changing the code, so both BLANK
 * and TOO_LONG questions report "chat_invalid_question". Because the interface is sealed, a when
 * over ChatError can be exhaustive.
 */
package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId

/** Closed set of chat-boundary errors. Every variant has a stable machine `code`. */
public sealed interface ChatError {
    /**
     * Every variant implements this as a body getter rather than a constructor property, so the
     * code plays no part in data-class equals, hashCode or toString.
     */
    public val code: String

    public enum class InvalidQuestionReason { BLANK, TOO_LONG }

    public data class InvalidQuestion(
        public val reason: InvalidQuestionReason,
    ) : ChatError {
        override val code: String get() = "chat_invalid_question"
    }

    public data object EmptyScope : ChatError {
        override val code: String get() = "chat_empty_scope"
    }

    public enum class ScopeTooLargeKind { BRAINS, DOCUMENTS }

    public data class ScopeTooLarge(
        public val size: Int,
        public val maximum: Int,
        public val kind: ScopeTooLargeKind = ScopeTooLargeKind.BRAINS,
    ) : ChatError {
        override val code: String get() = "chat_scope_too_large"
    }

    /** Brains in the scope that are not available. */
    public data class ScopeBrainUnavailable(
        public val missing: List<BrainId>,
    ) : ChatError {
        override val code: String get() = "chat_scope_brain_unavailable"
    }

    /** The brain ids in the scope span more than one workspace. */
    public data class CrossWorkspaceScope(
        public val brainIds: List<BrainId>,
    ) : ChatError {
        override val code: String get() = "chat_cross_workspace_scope"
    }

    public data class ThreadNotFound(public val id: ChatThreadId) : ChatError {
        override val code: String get() = "chat_thread_not_found"
    }

    /**
     * Carries the turn of the run already in progress, not the one just requested.
     */
    public data class RunAlreadyActive(
        public val activeTurnId: ChatTurnId,
    ) : ChatError {
        override val code: String get() = "chat_run_already_active"
    }

    public data class TurnNotFound(public val id: ChatTurnId) : ChatError {
        override val code: String get() = "chat_turn_not_found"
    }

    /**
     * Carries the turn's status at the time of rejection, so callers can report why it could not
     * be retried.
     */
    public data class TurnNotRetryable(
        public val id: ChatTurnId,
        public val status: ChatTurnStatus,
    ) : ChatError {
        override val code: String get() = "chat_turn_not_retryable"
    }

    public data object TeamPrincipalUnavailable : ChatError {
        override val code: String get() = "chat_team_principal_unavailable"
    }

    public data object WorkspaceManifestUnavailable : ChatError {
        override val code: String get() = "chat_workspace_manifest_unavailable"
    }

    public data object PersistenceFailure : ChatError {
        override val code: String get() = "chat_persistence_failure"
    }
}
