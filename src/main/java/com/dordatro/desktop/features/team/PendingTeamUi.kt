package com.dordatro.desktop.features.team

/**
 * One pending team rendered as a card. [organizationId] is a plain display string rendered
 * as text; [stateLabel] is shown as given.
 */
data class PendingTeamUi(
    val organizationId: String,
    /** Display name for the unfinished team. */
    val displayName: String,
    /** State label shown verbatim; read-only. */
    val stateLabel: String,
)
