/*
 * Outcome of syncing with a provider; only the Failed case carries an error code string.
 */
package com.dordatro.desktop.core.domain.team

sealed interface ProviderSyncStatus {
    data object Synced : ProviderSyncStatus
    data object Pending : ProviderSyncStatus
    data class Failed(val code: String) : ProviderSyncStatus
}
