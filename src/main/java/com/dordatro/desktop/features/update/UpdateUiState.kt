package com.dordatro.desktop.features.update

/**
 * Everything the update UI shows: the status bar state ([bar]) and the short message for a manual
 * check ([notice]), kept separate.
 */
data class UpdateUiState(
    /** Running version. */
    val currentVersion: String,
    /** The update status bar, or null when idle/hidden. */
    val bar: UpdateBarState? = null,
    /** Short message for a manual check, or null. */
    val notice: UpdateNotice? = null,
    /** Whether the "Check for updates" action is enabled. */
    val checkEnabled: Boolean = true,
    /**
     * True when updates are delivered through the store page; relates to
     * [UpdateBarState.AvailableInStore] / [UpdateNotice.AvailableInStore].
     */
    val storePage: Boolean = false,
)
