/*
 * Immutable value naming a sync space and device, plus removed and cancelled-join device id lists.
 */
package com.dordatro.desktop.core.billing

data class SyncStartOver(
    val syncSpaceId: String,
    val deviceId: String,
    val removedDeviceIds: List<String>,
    val cancelledJoinDeviceIds: List<String>,
)
