package com.dordatro.desktop.core.billing

/**
 * A participation record: the personal identity, the registered sync space,
 * this device's id inside that space, and the participation purpose.
 */
data class ControlRegistration(
    val personalIdentityId: String,
    val syncSpaceId: String,
    val deviceId: String,
    val participationPurpose: String,
)
