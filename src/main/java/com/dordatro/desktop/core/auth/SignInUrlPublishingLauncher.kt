package com.dordatro.desktop.core.auth

import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wraps a [SystemBrowserLauncher] and publishes each URL it is asked to
 * open on [lastUrl] before handing it to the delegate.
 */
class SignInUrlPublishingLauncher(
    private val delegate: SystemBrowserLauncher,
    private val logger: Logger,
) : SystemBrowserLauncher {
    private val mutableLastUrl = MutableStateFlow<String?>(null)
    val lastUrl: StateFlow<String?> = mutableLastUrl

    override fun open(url: String) {
        // The URL is set before the delegate runs, so lastUrl holds it even when launching throws.
        // Opening an equal URL twice emits no new value.
        mutableLastUrl.value = url
        try {
            delegate.open(url)
        } catch (e: Exception) {
            // Only the exception type is logged, never the URL.
            logger.warn("auth_browser_launch_failed", "reason" to e::class.java.simpleName)
            // The exception is rethrown, so logging never hides the failure from the caller.
            throw e
        }
    }
}
