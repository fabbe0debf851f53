/*
 * Holds the editable form state for the Brain key recovery drill screen.
 */
package com.dordatro.desktop.review

data class TeamBrainRecoveryDrillUiState(
    val brainId: String = "",
    val busy: Boolean = false,
    val status: String? = null,
    val error: String? = null,
)
