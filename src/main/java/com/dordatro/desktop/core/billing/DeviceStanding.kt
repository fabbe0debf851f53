package com.dordatro.desktop.core.billing

/** How this device's registration stands. */
enum class DeviceStanding {
    REGISTERED,

    FREE_PLACE,

    LIMIT_REACHED,

    REPLACED,

    REMOVED,

    OTHER_ACCOUNT,

    /**
     * Declared last, so its ordinal is the highest of the seven.
     */
    UNKNOWN,
}
