/*
 * A closed set of panel actions: a refresh, editing a member's cap draft as raw text, and saving
 * or clearing one member's cap.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.PrincipalId

sealed interface TeamUsagePanelAction {
    data object Refresh : TeamUsagePanelAction
    data class CapDraftChanged(val principalId: PrincipalId, val value: String) : TeamUsagePanelAction
    data class SaveCap(val principalId: PrincipalId) : TeamUsagePanelAction
    data class ClearCap(val principalId: PrincipalId) : TeamUsagePanelAction
}
