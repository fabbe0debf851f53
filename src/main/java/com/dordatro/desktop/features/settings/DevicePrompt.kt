/*
 * A sealed set of device-prompt cases, each carrying only the data its case needs, so an
 * exhaustive when over DevicePrompt must handle every case.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.AccountDevice
import java.time.Instant

sealed interface DevicePrompt {
    data object None : DevicePrompt

    data object FreePlace : DevicePrompt
    data class InUse(val replaceable: List<AccountDevice>) : DevicePrompt
    data object AllSync : DevicePrompt
    data object NeedsPlan : DevicePrompt
    data object OtherAccount : DevicePrompt
    data class MoveLimit(val count: Int, val windowDays: Int, val nextAllowedAt: Instant) : DevicePrompt
    /**
     * toName and at are nullable, so displays must cope with either missing; placeFree and canMove
     * are separate flags.
     */
    data class Moved(val toName: String?, val at: Instant?, val replaceable: List<AccountDevice>, val placeFree: Boolean, val canMove: Boolean) : DevicePrompt
    data object Removed : DevicePrompt
}
