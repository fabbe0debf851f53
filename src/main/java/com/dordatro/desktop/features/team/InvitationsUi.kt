package com.dordatro.desktop.features.team

/**
 * UI state for the invitation list. The live-vs-ended split is a read-only view of the
 * statuses in [Loaded.invitations].
 */
sealed interface InvitationsUi {
    data object Loading : InvitationsUi

    /**
     * live and ended are recomputed on every read and split the list with no overlap, so each
     * invitation appears in exactly one.
     */
    data class Loaded(val invitations: List<TeamInvitationRow>) : InvitationsUi {
        /** Live invitations, in list order. */
        val live: List<TeamInvitationRow> get() = invitations.filter { it.status.isLive }

        /** Ended invitations, in list order. */
        val ended: List<TeamInvitationRow> get() = invitations.filterNot { it.status.isLive }
    }

    data object Error : InvitationsUi
    data object NotAuthorized : InvitationsUi
}
