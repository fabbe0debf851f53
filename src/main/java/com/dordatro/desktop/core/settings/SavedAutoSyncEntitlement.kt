/*
 * Holds a serializable auto-sync entitlement: an optional paid-through time plus its fetch time.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * paidThroughMillis is nullable, while fetchedAtMillis must always be present.
 */
@Serializable
data class SavedAutoSyncEntitlement(
    val paidThroughMillis: Long?,
    val fetchedAtMillis: Long,
)
