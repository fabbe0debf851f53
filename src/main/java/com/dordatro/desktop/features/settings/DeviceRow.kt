/*
 * Holds one device's values for a row; enrollmentId is nullable, so some rows have none.
 */
package com.dordatro.desktop.features.settings

data class DeviceRow(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val state: SyncDeviceStateUi,
    val isSelf: Boolean,
    val enrollmentId: String?,
)
