/*
 * Reports a shown trial days-left count through reportTrialDaysLeftShown, together with today's
 * date, the settings store and the usage tracker. A null count means nothing is reported.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.shell.reportTrialDaysLeftShown

import java.time.LocalDate
import java.time.ZoneId

internal suspend fun reportShownTrialDaysLeft(shownDaysLeft: Int?, dependencies: AppDependencies) {
    if (shownDaysLeft == null) return
    // Today comes from the injected clock in the system default zone, so near midnight it can
    // differ from the UTC date.
    reportTrialDaysLeftShown(
        days = shownDaysLeft,
        today = LocalDate.ofInstant(dependencies.clock.instant(), ZoneId.systemDefault()),
        settings = dependencies.settingsStore,
        usage = dependencies.usage,
    )
}
