/*
 * The actions the team security status screen can send: refresh, toggle the diagnostics view, or
 * dismiss with a reason token.
 */
package com.dordatro.desktop.features.team

sealed interface TeamSecurityStatusAction {
    data object Refresh : TeamSecurityStatusAction

    data object ToggleDiagnostics : TeamSecurityStatusAction

    data class Dismiss(val reasonToken: String) : TeamSecurityStatusAction
}
