/*
 * Holds the device name and in-progress flag for device activation.
 */
package com.dordatro.desktop.features.settings

data class ActivationUi(
    val deviceName: String = "",
    val inProgress: Boolean = false,
)
