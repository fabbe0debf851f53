package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.auth.AccountIdentity
import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.TrialState

// Micro-units per US dollar.
private const val MICROS_PER_USD: Long = 1_000_000L
private const val MAX_DEVICE_NAME = 64

/** Display name of the account, falling back to its e-mail. */
private fun AccountIdentity.label() = displayName ?: displayEmail

/** The checkout intent behind a purchase state, when there is one. */
private val PurchaseUi.intentId: String?
    get() = when (this) {
        is PurchaseUi.Waiting -> intentId
        is PurchaseUi.NotConfirmed -> intentId
        is PurchaseUi.Failed -> intentId
        else -> null
    }

/** Stable name of a purchase state for logging. */
private val PurchaseUi.logName: String
    get() = when (this) {
        PurchaseUi.Idle -> "IDLE"
        PurchaseUi.Opening -> "OPENING"
        is PurchaseUi.Waiting -> "WAITING"
        is PurchaseUi.NotConfirmed -> "NOT_CONFIRMED"
        is PurchaseUi.Failed -> "FAILED"
        PurchaseUi.Confirmed -> "CONFIRMED"
        PurchaseUi.Closed -> "CLOSED"
    }

/** Where this account stands with THIS computer, decoded from the standing the backend computed. */
fun promptFor(view: AccountDevices, plan: CurrentPlanUi): DevicePrompt {
    // Only a paid or trial plan may move a device off another computer.
    val canMove = plan is CurrentPlanUi.Active || plan is CurrentPlanUi.Trial
    val freePlace = view.used < view.limit
    // This computer is left out so it is never offered as the device to replace.
    val replaceable = view.devices.filter { it.replaceable && !it.isSelf }
    return when (view.standing) {
        // UNKNOWN shows no prompt, the same as an already registered computer.
        com.dordatro.desktop.core.billing.DeviceStanding.REGISTERED,
        com.dordatro.desktop.core.billing.DeviceStanding.UNKNOWN -> DevicePrompt.None
        com.dordatro.desktop.core.billing.DeviceStanding.OTHER_ACCOUNT -> DevicePrompt.OtherAccount
        com.dordatro.desktop.core.billing.DeviceStanding.REMOVED -> DevicePrompt.Removed
        com.dordatro.desktop.core.billing.DeviceStanding.FREE_PLACE -> DevicePrompt.FreePlace
        // The last argument allows confirming when a place is free, or when moving is allowed and
        // some device can be replaced.
        com.dordatro.desktop.core.billing.DeviceStanding.REPLACED -> DevicePrompt.Moved(
            view.replacedBy?.displayName,
            view.replacedAt,
            replaceable,
            freePlace,
            freePlace || (canMove && replaceable.isNotEmpty()),
        )
        com.dordatro.desktop.core.billing.DeviceStanding.LIMIT_REACHED -> {
            // A move limit reached is a different wall from an all-sync full set, and the wording says so.
            val next = view.moves.nextAllowedAt
            // Checked in order: a free place always wins, then no replaceable device, then a plan
            // check, and only then the move window.
            when {
                freePlace -> DevicePrompt.FreePlace
                replaceable.isEmpty() -> DevicePrompt.AllSync
                !canMove -> DevicePrompt.NeedsPlan
                next != null -> DevicePrompt.MoveLimit(view.moves.usedInWindow, view.moves.windowDays, next)
                else -> DevicePrompt.InUse(replaceable)
            }
        }
    }
}

/** This computer's name, for the disabled confirm on every modal path. */
fun defaultDeviceDisplayName(): String = com.dordatro.desktop.core.platform.LocalDeviceDefaults.deviceName("My Computer")

/** Display label for the current plan -- centralized exhaustive mapping so adding a new state is a compile error here. */
private fun planLabel(plan: CurrentPlanUi): String? = when (plan) {
    // Loading and Unknown have no label, so nothing is shown for them.
    CurrentPlanUi.Loading -> null
    CurrentPlanUi.None -> "none"
    CurrentPlanUi.Inactive -> "inactive"
    is CurrentPlanUi.Active -> "paid_${plan.tier.name.lowercase()}"
    is CurrentPlanUi.Trial -> "trial"
    CurrentPlanUi.TrialEnded -> "trial_ended"
    CurrentPlanUi.Unknown -> null
}

/** Interprets the account status as the plan currently in effect at the server's time. */
fun currentPlanOf(status: PersonalAccountStatus): CurrentPlanUi {
    val e = status.entitlement
    val t = status.trial
    val trialEnd = t.endsAt
    val tier = e.tier
    val interval = e.interval
    // Order matters: a paid plan wins over any trial, and a trial wins over a lapsed plan code.
    return when {
        // A paid plan only counts when both tier and interval are present.
        e.isPaidAt(status.serverTime) && tier != null && interval != null ->
            CurrentPlanUi.Active(tier, interval, requireNotNull(e.paidThrough))
        // An ACTIVE trial counts only while its end is still after the server's time.
        t.state == TrialState.ACTIVE && trialEnd != null && trialEnd.isAfter(status.serverTime) ->
            CurrentPlanUi.Trial(trialEnd)
        // An ACTIVE trial with no end time or one already passed falls here and reads as ended.
        t.state == TrialState.ACTIVE || t.state == TrialState.ENDED -> CurrentPlanUi.TrialEnded
        // No trial: a known plan code means a plan that is no longer active.
        e.planCode == null -> CurrentPlanUi.None
        else -> CurrentPlanUi.Inactive
    }
}
