/*
 * Keeps a produced state equal to the trial's days left, recomputing it each time that count is
 * next due to change.
 */
package com.dordatro.desktop

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.shell.trialDaysLeft
import com.dordatro.desktop.app.shell.untilTrialDaysLeftChanges
import com.dordatro.desktop.core.billing.AccountSnapshot

import kotlinx.coroutines.delay

internal class TrialDaysLeftProducer(
    private val dependencies: AppDependencies,
    private val accountSnapshot: State<AccountSnapshot?>,
) {
    suspend fun ProduceStateScope<Int?>.run() {
        // Each pass reads the clock once, so the value and the wait use the same instant; the loop
        // ends when no next change is given, leaving the last value.
        while (true) {
            val now = dependencies.clock.instant()
            value = trialDaysLeft(accountSnapshot.value, now)
            val nextChange = untilTrialDaysLeftChanges(accountSnapshot.value, now) ?: break
            // Wake one millisecond past the next change.
            delay(nextChange.toMillis() + 1)
        }
    }
}
