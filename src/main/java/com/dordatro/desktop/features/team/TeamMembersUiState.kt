package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamRole

/**
 * Sealed, so a `when` over these three states needs no `else`. In Loaded, a row that both needs
 * attention and is removed is listed in `needsAttention` and in `removed`, never in `settled`.
 * `current` still holds attention rows, and `administratorCount` counts removed rows too. Each
 * list is recomputed from `members` on every read.
 */
sealed interface TeamMembersUiState {
    data object Loading : TeamMembersUiState

    /**
     * The loaded team panel: seat summary, roster, invitations and the invite form.
     *
     * [needsAttention], [settled], [removed] and [current] are not stored but derived from [members].
     */
    data class Loaded(
        val seatSummary: SeatSummaryUi,
        val members: List<TeamMemberRow>,
        val canAdminister: Boolean = false,
        val invitations: InvitationsUi = InvitationsUi.NotAuthorized,
        val invite: InviteFormUi = InviteFormUi(),
        /** The row awaiting the revoke confirmation, or null while no dialog is open. */
        val pendingRevoke: TeamInvitationRow? = null,
        /** The roster row awaiting the remove confirmation, or null while no dialog is open. */
        val pendingRemoval: TeamMemberRow? = null,
        /** An outcome line for the panel, or null when there is none. */
        val notice: String? = null,
        /** A mutation is in flight. */
        val mutating: Boolean = false,
    ) : TeamMembersUiState {
        /** Rows that neither need attention nor have been removed. */
        val settled: List<TeamMemberRow> get() = members.filterNot { it.needsAttention || it.removed }

        /** Rows that need attention. */
        val needsAttention: List<TeamMemberRow> get() = members.filter { it.needsAttention }

        /** Rows whose access has already been removed. */
        val removed: List<TeamMemberRow> get() = members.filter { it.removed }

        /** Rows that have not been removed. */
        val current: List<TeamMemberRow> get() = members.filterNot { it.removed }

        /** Number of owners and admins over the whole roster. */
        val administratorCount: Int get() = members.count { it.role == TeamRole.OWNER || it.role == TeamRole.ADMIN }
    }

    /**
     * Holds no cause, so every failure renders alike.
     */
    data object Error : TeamMembersUiState
}
