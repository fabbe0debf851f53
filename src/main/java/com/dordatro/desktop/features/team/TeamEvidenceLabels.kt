/*
 * Turns team device authorization states, brain lifecycle and access states, and raw server tokens
 * for organization, billing and audit severity into display words and badge tones, plus checks for
 * rows that need attention. Functions that take an enum use an exhaustive `when`, so a new
 * constant will not compile until it gets a label or tone. Functions that take a string token fall
 * back to a fixed answer for any token they do not list, so an unlisted value never shows as its
 * raw text.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.ui.components.BadgeTone

/** A wire enum always reads as words, never as its token. */

fun teamDeviceStateLabel(state: TeamDeviceAuthorizationState): String = when (state) {
    TeamDeviceAuthorizationState.PENDING -> "Waiting for approval"
    TeamDeviceAuthorizationState.ALLOWED -> "Allowed"
    TeamDeviceAuthorizationState.BLOCKED -> "Blocked"
    TeamDeviceAuthorizationState.LEFT -> "Left this Team"
}

/**
 * Matches the token against the enum names exactly and case-sensitively, so "ALLOWED" reads
 * "Allowed" while "allowed", an empty string or a new server value gets the fallback sentence.
 */
fun teamDeviceStateLabel(token: String): String =
    TeamDeviceAuthorizationState.entries.firstOrNull { it.name == token }
        ?.let(::teamDeviceStateLabel)
        ?: "State this version doesn't recognise"

/**
 * Only PENDING gets Attention, the same state that `TeamDeviceRowUi.needsAttention` checks.
 */
fun teamDeviceStateTone(state: TeamDeviceAuthorizationState): BadgeTone = when (state) {
    TeamDeviceAuthorizationState.PENDING -> BadgeTone.Attention
    TeamDeviceAuthorizationState.ALLOWED -> BadgeTone.Positive
    TeamDeviceAuthorizationState.BLOCKED -> BadgeTone.Negative
    TeamDeviceAuthorizationState.LEFT -> BadgeTone.Neutral
}

/** Whether a device row still waits for approval. */
fun TeamDeviceRowUi.needsAttention(): Boolean = authorizationState == TeamDeviceAuthorizationState.PENDING

fun teamBrainLifecycleLabel(lifecycle: TeamBrainLifecycle): String = when (lifecycle) {
    TeamBrainLifecycle.PROVIDER_PENDING -> "Awaiting the directory"
    TeamBrainLifecycle.ACTIVE -> "Active"
    TeamBrainLifecycle.ARCHIVED -> "Archived"
    TeamBrainLifecycle.DELETING -> "Being deleted"
    TeamBrainLifecycle.DELETED -> "Deleted"
}

fun teamBrainLifecycleTone(lifecycle: TeamBrainLifecycle): BadgeTone = when (lifecycle) {
    TeamBrainLifecycle.PROVIDER_PENDING -> BadgeTone.Attention
    TeamBrainLifecycle.ACTIVE -> BadgeTone.Positive
    TeamBrainLifecycle.ARCHIVED -> BadgeTone.Neutral
    // Both steps of deletion share the Negative tone, so the two are told apart only by their
    // labels.
    TeamBrainLifecycle.DELETING, TeamBrainLifecycle.DELETED -> BadgeTone.Negative
}

fun teamBrainAccessLabel(access: TeamBrainAccessState): String = when (access) {
    // Uses the same words as the lifecycle's PROVIDER_PENDING label, so both columns read alike
    // while a brain waits on the directory.
    TeamBrainAccessState.PROVIDER_PENDING -> "Awaiting the directory"
    TeamBrainAccessState.PENDING_KEY_DELIVERY -> "Waiting for keys"
    TeamBrainAccessState.ACTIVE -> "Active"
    TeamBrainAccessState.REVOKING -> "Being revoked"
    TeamBrainAccessState.REVOKED -> "Revoked"
    TeamBrainAccessState.RESTRICTED -> "Restricted"
}

/** A row waiting on the directory or on key delivery needs attention. */
fun TeamBrainRowUi.needsAttention(): Boolean =
    lifecycle == TeamBrainLifecycle.PROVIDER_PENDING || pendingKeyDelivery

/**
 * Only the exact token "READY" is Positive; any other token, including an unknown or empty one,
 * shows as Attention.
 */
fun teamOrganizationStateTone(token: String): BadgeTone =
    if (token == "READY") BadgeTone.Positive else BadgeTone.Attention

/**
 * Both "CANCELLED" and "CANCELED" spellings are listed. Matching is case-sensitive, and any
 * unlisted token, such as "active", falls to Neutral.
 */
fun teamBillingStateTone(token: String): BadgeTone = when (token) {
    "ACTIVE", "TRIALING", "TRIAL" -> BadgeTone.Positive
    "PAST_DUE" -> BadgeTone.Attention
    "SUSPENDED", "BILLING_SUSPENDED", "CANCELLED", "CANCELED", "INACTIVE" -> BadgeTone.Negative
    else -> BadgeTone.Neutral
}

/**
 * An unknown severity falls back to Neutral, the same tone as LOW. `teamAuditIsSerious` below
 * accepts exactly the two tokens that get Negative here.
 */
fun teamAuditSeverityTone(token: String): BadgeTone = when (token) {
    "LOW", "INFO" -> BadgeTone.Neutral
    "MEDIUM", "WARNING" -> BadgeTone.Attention
    "HIGH", "CRITICAL" -> BadgeTone.Negative
    else -> BadgeTone.Neutral
}

/** Whether an audit severity counts as serious. */
fun teamAuditIsSerious(token: String): Boolean = token == "CRITICAL" || token == "HIGH"
