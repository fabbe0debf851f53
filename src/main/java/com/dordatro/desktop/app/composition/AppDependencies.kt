package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.billing.DeviceStanding

/** Device standings that warrant a banner. */
val STANDINGS_WORTH_A_BANNER: Set<DeviceStanding> = setOf(
    DeviceStanding.REPLACED,
    DeviceStanding.REMOVED,
    DeviceStanding.LIMIT_REACHED,
)
