/*
 * Defines the closed set of user intents for the team recovery screen: three carry an input value
 * (recovery code text, disclosure acceptance, target principal text) and the rest are commands
 * with no arguments.
 */
package com.dordatro.desktop.features.team

/**
 * Because it is sealed, a when over these actions can be exhaustive.
 */
sealed interface TeamRecoveryAction {
    data object SelectPackage : TeamRecoveryAction
    data class RecoveryCodeChanged(val value: String) : TeamRecoveryAction
    data class DisclosureChanged(val accepted: Boolean) : TeamRecoveryAction
    data object Verify : TeamRecoveryAction
    data object Import : TeamRecoveryAction
    data object Export : TeamRecoveryAction
    data object DismissExportCode : TeamRecoveryAction
    data object RefreshIdentity : TeamRecoveryAction
    data class TargetPrincipalChanged(val value: String) : TeamRecoveryAction
    data object CheckAssignment : TeamRecoveryAction
    data object GrantAssignment : TeamRecoveryAction
    data object RevokeAssignment : TeamRecoveryAction
    data object DistributeDeviceWraps : TeamRecoveryAction
    data object InstallDeviceWrap : TeamRecoveryAction
}
