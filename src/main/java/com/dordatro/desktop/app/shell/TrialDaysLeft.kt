package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.billing.AccountSnapshot
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.SettingsStore
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * Whole days left in an active trial, or `null` when there is no countdown to show.
 *
 * Computed from the server time of the last snapshot ([AccountSnapshot.status]'s `serverTime`)
 * projected forward by the client time elapsed since the snapshot was fetched, never from raw
 * client time alone. `null` unless the trial is *actively* counting down: no snapshot or status,
 * a trial that is not ACTIVE or has no end time, a paid entitlement, or an end time already
 * passed. A sub-day remainder rounds UP — "6 days left" holds for the whole sixth day.
 */
fun trialDaysLeft(snapshot: AccountSnapshot?, now: Instant): Int? =
    trialRemaining(snapshot, now)?.let { ((it.toMillis() + DAY.toMillis() - 1) / DAY.toMillis()).toInt() }

/**
 * Time until the value of [trialDaysLeft] next changes, or `null` when there is no countdown.
 */
fun untilTrialDaysLeftChanges(snapshot: AccountSnapshot?, now: Instant): Duration? {
    // Ceiling division: 5 days 1 hour left gives (5d1h + 1d - 1ms) / 1d = 6.
    val remaining = trialRemaining(snapshot, now) ?: return null
    val currentDays = trialDaysLeft(snapshot, now) ?: return null
    // With 5 days 1 hour left, currentDays is 6, so the value changes in 5d1h - 5d = 1 hour.
    return remaining.minus(DAY.multipliedBy(currentDays - 1L))
}

private val DAY: Duration = Duration.ofDays(1)

private fun trialRemaining(snapshot: AccountSnapshot?, now: Instant): Duration? {
    val status = snapshot?.status ?: return null
    val endsAt = status.trial.endsAt
    if (status.trial.state != TrialState.ACTIVE || endsAt == null) return null
    // Server time advanced by client time elapsed since the fetch, so a wrong client clock cannot
    // shift the countdown.
    val serverNow = status.serverTime.plus(Duration.between(snapshot.fetchedAt, now))
    if (status.entitlement.isPaidAt(serverNow)) return null

    val remaining = Duration.between(serverNow, endsAt)
    // Zero is excluded as well, so trialDaysLeft is never 0 and currentDays - 1 is never negative.
    return remaining.takeIf { !it.isNegative && !it.isZero }
}

/**
 * Emits `TrialDaysLeftShown` at most once per local calendar day. The dedupe runs inside the
 * settings update on `trialDaysLeftReportedOn`: the event is tracked only when the update
 * actually changed the stored date.
 */
suspend fun reportTrialDaysLeftShown(days: Int, today: LocalDate, settings: SettingsStore, usage: UsageReporter) {
    // LocalDate.toString gives ISO yyyy-MM-dd, so equal strings mean the same calendar day.
    val day = today.toString()
    var first = false
    settings.update {
        first = it.trialDaysLeftReportedOn != day
        if (first) it.copy(trialDaysLeftReportedOn = day) else it
    }
    // Tracked only after update returns, so the event follows a stored date change.
    if (first) usage.track(UsageEvent.TrialDaysLeftShown(days))
}
