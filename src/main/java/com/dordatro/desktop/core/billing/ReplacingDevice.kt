package com.dordatro.desktop.core.billing

/** Metadata of the device that is being replaced. */
data class ReplacingDevice(
    val displayName: String,
    val platform: String,
)
