/*
 * A sealed result set: one Moved case carrying whether another device was replaced, eight
 * payload-free data objects, and Failed carrying an AccountErrorCode, so a when over it can be
 * exhaustive without an else branch.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.billing.AccountErrorCode

sealed interface UseThisDevice {
    /** Moved; [replacedOther] tells whether another device was replaced. */
    data class Moved(val replacedOther: Boolean) : UseThisDevice
    data object NoFreePlace : UseThisDevice
    data object OtherAccount : UseThisDevice
    data object SignInNeeded : UseThisDevice
    data object Offline : UseThisDevice
    data object NotReplaceable : UseThisDevice
    data object NeedsPlan : UseThisDevice
    data object Removed : UseThisDevice
    data object MoveLimitReached : UseThisDevice
    data class Failed(val code: AccountErrorCode) : UseThisDevice
}
