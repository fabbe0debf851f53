/*
 * Defines the closed set of user intents for the team brains screen, each a value carrying only
 * the data that intent needs.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainRole

/**
 * Being sealed, a when expression over these actions can be exhaustive, so adding a case makes
 * such expressions fail to compile until it is handled.
 */
sealed interface TeamBrainsAction {
    data object Refresh : TeamBrainsAction
    data class CreateNameChanged(val value: String) : TeamBrainsAction
    data object Create : TeamBrainsAction
    data class GrantTargetChanged(val brainId: BrainId, val value: String) : TeamBrainsAction
    data class Archive(val brainId: BrainId) : TeamBrainsAction
    data class Restore(val brainId: BrainId) : TeamBrainsAction
    data class Delete(val brainId: BrainId) : TeamBrainsAction
    data class Grant(val brainId: BrainId, val role: TeamBrainRole) : TeamBrainsAction
    data object RetryStuckProvisioning : TeamBrainsAction
    data class LoadAccess(val brainId: BrainId) : TeamBrainsAction
    data class ChangeAccessRole(val brainId: BrainId, val memberId: String, val role: TeamBrainRole) : TeamBrainsAction
    /**
     * Carries brain and member, while the confirm and cancel actions below carry nothing, so what
     * they act on must live outside the action.
     */
    data class RequestRemoveAccess(val brainId: BrainId, val memberId: String) : TeamBrainsAction
    data object ConfirmRemoveAccess : TeamBrainsAction
    data object CancelRemoveAccess : TeamBrainsAction
}
