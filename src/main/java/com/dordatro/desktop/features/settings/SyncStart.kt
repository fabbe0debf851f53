package com.dordatro.desktop.features.settings

/**
 * First vs additional device.
 */
enum class SyncStart { FIRST_DEVICE, ANOTHER_DEVICE }
