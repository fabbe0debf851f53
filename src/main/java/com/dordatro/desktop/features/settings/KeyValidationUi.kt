package com.dordatro.desktop.features.settings

/** State of the key-validation check. */
sealed interface KeyValidationUi {
    data object Idle : KeyValidationUi
    /**
     * The check is under way and has no result yet.
     */
    data object Running : KeyValidationUi
    /**
     * The provider accepted the key.
     */
    data object Ok : KeyValidationUi
    /** The provider rejected the key. */
    data object Rejected : KeyValidationUi
    /** The key was not checked, for the given reason. */
    data class NotChecked(val reason: NotCheckedReason) : KeyValidationUi
}
