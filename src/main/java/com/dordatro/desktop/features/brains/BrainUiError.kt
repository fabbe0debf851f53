package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.brain.InvalidNameReason

/** A brain operation failure, typed so the caller localizes it. */
sealed interface BrainUiError {
    /**
     * Keeps the specific reason so the localized message can say why the name was refused.
     */
    data class InvalidName(val reason: InvalidNameReason) : BrainUiError

    data object PinLimitReached : BrainUiError

    data object OperationFailed : BrainUiError

    /** A team-brain change refused because only the owner may make it. */
    data object TeamOwnerOnly : BrainUiError
}
