/*
 * Streams each account snapshot into the settings view model through SnapshotCollector; observe
 * suspends while collection runs.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.PersonalAccountService

internal class PlanObserver(
    private val account: PersonalAccountService,
    private val viewModel: SyncSettingsViewModel,
) {

    suspend fun observe() {
        account.snapshot.collect(SnapshotCollector(viewModel))
    }
}
