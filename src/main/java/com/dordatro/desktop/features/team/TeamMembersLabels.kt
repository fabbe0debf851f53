/*
 * Turns team-domain states into display strings and badge tones for the team members panel. Labels
 * and tones are separate functions over the same values, so a row's text and its badge colour come
 * from two independent calls. Each `when` lists every case with no else branch, so a new enum
 * constant or sync subtype will not compile until each mapping here handles it. A failed provider
 * sync is split into a short row sentence and a tooltip detail built from the failure code.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.InvitationStatus
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.SeatConsumption
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.BadgeTone
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Human-readable labels and badge tones for the team management states.
 */

internal fun roleLabel(role: TeamRole): String = when (role) {
    TeamRole.OWNER -> "Owner"
    TeamRole.ADMIN -> "Admin"
    TeamRole.MEMBER -> "Member"
}

internal fun effectiveStateLabel(state: MembershipEffectiveState): String = when (state) {
    MembershipEffectiveState.PRE_PROVISIONING -> "Reserved"
    MembershipEffectiveState.JOINING -> "Joining"
    MembershipEffectiveState.ACTIVE -> "Active"
    MembershipEffectiveState.SUSPENDED -> "Suspended"
    MembershipEffectiveState.IDENTITY_INACTIVE -> "Identity inactive"
    MembershipEffectiveState.REMOVED -> "Removed"
}

internal fun invitationStatusLabel(status: InvitationStatus): String = when (status) {
    InvitationStatus.PROVISIONING -> "Invitation provisioning"
    InvitationStatus.INVITED -> "Invited, awaiting acceptance"
    InvitationStatus.ACCEPTED -> "Accepted"
    InvitationStatus.REVOKED -> "Revoked"
    InvitationStatus.EXPIRED -> "Expired"
    InvitationStatus.FAILED -> "Failed"
}

/** What the provider sync means for this row as a sentence, or null when it needs nothing said. */
internal fun providerLabel(status: ProviderSyncStatus): String? = when (status) {
    // Synced yields null, so the row shows no provider line at all.
    ProviderSyncStatus.Synced -> null
    ProviderSyncStatus.Pending -> "Syncing with provider…"
    is ProviderSyncStatus.Failed -> "Directory sync failed"
}

/** The provider failure detail behind the row's tooltip, or null when there is none. */
internal fun providerFailureDetail(status: ProviderSyncStatus): String? =
    (status as? ProviderSyncStatus.Failed)?.let { Strings.teamProviderFailedDetail(it.code) }

internal fun seatLabel(consumption: SeatConsumption): String = when (consumption) {
    SeatConsumption.LIVE -> "Uses a seat"
    SeatConsumption.RESERVED -> "Reserves a seat"
    SeatConsumption.NONE -> "No seat"
}

/**
 * The zone is required because an Instant carries none, and formatting it without one fails at
 * runtime. The zone defaults to the system zone, read on each call. The formatter sets no locale,
 * so the medium style follows the default locale.
 */
internal fun formatDate(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(zone).format(instant)

internal fun effectiveStateTone(state: MembershipEffectiveState): BadgeTone = when (state) {
    MembershipEffectiveState.ACTIVE -> BadgeTone.Positive
    // Both in-progress states share Attention, marking rows that are not yet active but not
    // failed.
    MembershipEffectiveState.PRE_PROVISIONING, MembershipEffectiveState.JOINING ->
        BadgeTone.Attention
    MembershipEffectiveState.SUSPENDED, MembershipEffectiveState.IDENTITY_INACTIVE,
    MembershipEffectiveState.REMOVED -> BadgeTone.Negative
}

internal fun invitationTone(status: InvitationStatus): BadgeTone = when (status) {
    // An accepted invitation drops to Neutral, while a still-open INVITED one is shown as
    // Positive.
    InvitationStatus.ACCEPTED -> BadgeTone.Neutral
    InvitationStatus.INVITED -> BadgeTone.Positive
    InvitationStatus.PROVISIONING -> BadgeTone.Attention
    InvitationStatus.REVOKED, InvitationStatus.EXPIRED, InvitationStatus.FAILED ->
        BadgeTone.Negative
}
