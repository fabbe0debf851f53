package com.dordatro.desktop.core.sync

/**
 * A personal registration: the sync space, the personal identity and the device it was made for.
 */
data class PersonalRegistration(
    val syncSpaceId: String,
    val personalIdentityId: String,
    val deviceId: String,
)
