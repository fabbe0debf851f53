package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.auth.AccountIdentity
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.ClaimTarget
import com.dordatro.desktop.core.billing.PersonalAccountService
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.sync.UseThisDevice
import kotlinx.coroutines.flow.StateFlow

/**
 * Injected dependencies for the plan and billing settings section, bundled into one holder:
 * - [sessionState]: the signed-in session state, or null when none is available.
 * - [identity]: the signed-in account identity, if exposed.
 * - [signIn]/[cancelSignIn]/[signOut]: start, cancel and end the sign-in.
 * - [account]: the personal account service.
 * - [registerDevice]: registers this device with the account.
 * - [openBrowser]: opens a URL in the default browser.
 * - [startTrial]: begins a trial and returns the refreshed [PersonalAccountStatus]. Nullable for any
 *   wiring that doesn't expose it.
 * - [devices]: loads the account's [AccountDevices].
 * - [useThisDevice]: claims the given [ClaimTarget] under a device name and returns an [UseThisDevice].
 * - [defaultDeviceName]: supplies the pre-filled device name; defaults to an empty name.
 * - [pollIntervalMillis]/[maxPolls]: polling interval and number of polls.
 * The optional ones default so callers that lack them still compile.
 */
class PlanBillingPorts(
    val sessionState: StateFlow<AuthSessionState>?,
    val identity: StateFlow<AccountIdentity?>? = null,
    val signIn: suspend () -> Unit,
    val cancelSignIn: () -> Unit = {},
    val signOut: suspend () -> Unit,
    val account: PersonalAccountService,
    val registerDevice: suspend () -> Unit,
    val openBrowser: (String) -> Unit,
    val startTrial: (suspend () -> PersonalAccountStatus)? = null,
    val devices: (suspend () -> AccountDevices)? = null,
    val useThisDevice: (suspend (targetDevice: ClaimTarget, name: String) -> UseThisDevice)? = null,
    val defaultDeviceName: suspend () -> String = { "" },
    val pollIntervalMillis: Long = DEFAULT_POLL_INTERVAL_MILLIS,
    val maxPolls: Int = DEFAULT_MAX_POLLS,
) {
    // These are compile-time constants, so callers can read the same defaults the constructor
    // applies, and the two stay in step.
    companion object {
        /**
         * Milliseconds between polls, matching pollIntervalMillis, which is also a Long in
         * milliseconds.
         */
        const val DEFAULT_POLL_INTERVAL_MILLIS: Long = 5_000L
        /**
         * Upper bound on polls. At the defaults, 60 polls spaced 5 000 ms apart cover 300 000 ms,
         * about five minutes, so changing either value changes that total.
         */
        const val DEFAULT_MAX_POLLS: Int = 60
    }
}
