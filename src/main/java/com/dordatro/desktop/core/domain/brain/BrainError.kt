/*
 * Closed set of brain-operation failures, so a `when` over it can be exhaustive; only the
 * invalid-name and not-found cases carry detail, the rest are singletons.
 */
package com.dordatro.desktop.core.domain.brain

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * Domain-level failure shape for brain operations.
 */
sealed interface BrainError {
    data class InvalidName(
        val reason: InvalidNameReason,
    ) : BrainError

    data class NotFound(
        val id: BrainId,
    ) : BrainError

    data object PinLimitReached : BrainError

    data object TeamOwnerOnly : BrainError

    data object PersistenceFailure : BrainError
}
