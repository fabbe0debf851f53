/*
 * Serializable holder for one authorityState string decoded from a JSON response.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotPublishResponseDto(val authorityState: String)
