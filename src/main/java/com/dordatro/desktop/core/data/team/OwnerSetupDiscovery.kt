/*
 * Models the outcome of a lookup for owner setups: setups found (a pending list and a failed
 * list), nothing found, lookup unavailable (possibly retryable), or signed out.
 */
package com.dordatro.desktop.core.data.team

sealed interface OwnerSetupDiscovery {
    data class Found(
        val providerEnvironment: String,
        val pending: List<PendingOwnerSetup>,
        val failed: List<PendingOwnerSetup>,
    ) : OwnerSetupDiscovery

    data class Nothing(val providerEnvironment: String) : OwnerSetupDiscovery

    data class Unavailable(val retryable: Boolean) : OwnerSetupDiscovery

    data object SignedOut : OwnerSetupDiscovery
}
