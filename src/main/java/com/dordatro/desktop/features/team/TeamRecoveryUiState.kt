/*
 * Immutable state for the team recovery screen: package choice, recovery code input, disclosure
 * consent, progress, messages and target principal assignment.
 */
package com.dordatro.desktop.features.team

/**
 * Every field has a default, so a no-argument instance is the empty form; targetAssigned is
 * nullable, giving it an unset third value.
 */
data class TeamRecoveryUiState(
    val packageSelected: Boolean = false,
    val recoveryCode: String = "",
    val disclosureAccepted: Boolean = false,
    val busy: Boolean = false,
    val status: String? = null,
    val error: String? = null,
    val exportedRecoveryCode: String? = null,
    val authorityOperationsAvailable: Boolean = false,
    val currentPrincipalId: String? = null,
    val targetPrincipalId: String = "",
    val targetAssigned: Boolean? = null,
)
