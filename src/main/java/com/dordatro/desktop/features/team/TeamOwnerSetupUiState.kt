/*
 * Models each state of the human-owner team setup screen as one closed set of variants, so a
 * `when` over the state can be exhaustive. Each variant carries only what its step needs: sign-in
 * URLs, the pending and failed team lists, the chosen team with its probe, the recovery code with
 * its checkboxes, or the workspace id once ready.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** Human-owner setup screen states. */
sealed interface TeamOwnerSetupUiState {
    data object Loading : TeamOwnerSetupUiState

    data object IdentityNotConfigured : TeamOwnerSetupUiState

    /**
     * Both fields default to null, so a bare SignedOut() means signed out with no error and no
     * sign-in link.
     */
    data class SignedOut(
        val error: String? = null,
        val signInUrl: String? = null,
    ) : TeamOwnerSetupUiState

    /**
     * Unlike SignedOut, signInUrl has no default here, so callers must pass it, even if null.
     */
    data class Authenticating(val signInUrl: String?) : TeamOwnerSetupUiState

    data object Discovering : TeamOwnerSetupUiState

    /** Signed in but no teams pending setup. */
    data class NothingPending(val note: String? = null) : TeamOwnerSetupUiState

    data class Choosing(
        val pending: List<PendingTeamUi>,
        val failed: List<PendingTeamUi>,
    ) : TeamOwnerSetupUiState

    data class Confirm(
        val team: PendingTeamUi,
        val probe: SetupProbe,
    ) : TeamOwnerSetupUiState

    data class Preparing(val team: PendingTeamUi) : TeamOwnerSetupUiState

    /**
     * Shows the recovery code; completion is allowed once the package is saved,
     * acknowledged and no operation is busy.
     */
    data class Recovery(
        val team: PendingTeamUi,
        val recoveryCode: String,
        val codeVisible: Boolean = false,
        val packageSaved: Boolean = false,
        val acknowledged: Boolean = false,
        val previousPackageVoid: Boolean = false,
        val busy: Boolean = false,
        val status: String? = null,
        val error: String? = null,
    ) : TeamOwnerSetupUiState {
        /**
         * Only packageSaved, acknowledged and busy count; for example, saved and acknowledged but
         * busy gives false. codeVisible and previousPackageVoid never affect it.
         */
        val canComplete: Boolean
            get() = packageSaved && acknowledged && !busy
    }

    data class Completing(val team: PendingTeamUi) : TeamOwnerSetupUiState

    data class Ready(
        val team: PendingTeamUi,
        val workspaceId: WorkspaceId,
        val activating: Boolean = false,
        val note: String? = null,
    ) : TeamOwnerSetupUiState

    /** One failed candidate. */
    data class Failed(val team: PendingTeamUi) : TeamOwnerSetupUiState

    data class Blocked(
        val message: String,
        val retryable: Boolean,
    ) : TeamOwnerSetupUiState
}
