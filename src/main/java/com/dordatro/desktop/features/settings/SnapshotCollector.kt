/*
 * Derives two plan flags from each account snapshot and writes them into the settings state in one
 * update.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.AccountCapability
import com.dordatro.desktop.core.billing.AccountSnapshot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SnapshotCollector(
    private val viewModel: SyncSettingsViewModel,
) : FlowCollector<AccountSnapshot?> {
    override suspend fun emit(value: AccountSnapshot?) {
        // Null while no account snapshot is known.
        val included = value?.let {
            // With a snapshot but no status or entitlement, sync counts as not included (false),
            // which differs from the null used when no snapshot exists.
            it.status?.entitlement?.capabilities
                ?.contains(AccountCapability.PERSONAL_SYNC) ?: false
        }
        // No snapshot offers no plans; a snapshot with a null status offers them, because
        // plansOfferedFor returns true for a null status.
        val offered = value != null && plansOfferedFor(value.status)
        viewModel.state.update {
            it.copy(syncIncluded = included,
                plansOffered = offered)
        }
    }
}
