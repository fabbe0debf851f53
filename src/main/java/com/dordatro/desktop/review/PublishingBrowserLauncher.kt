package com.dordatro.desktop.review

import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.logging.Logger

/**
 * Reports every URL to [onUrl] before handing it to [delegate]; a failing launch is only logged.
 */
class PublishingBrowserLauncher(
    private val delegate: SystemBrowserLauncher,
    private val logger: Logger,
    private val onUrl: (String) -> Unit,
) : SystemBrowserLauncher {
    override fun open(url: String) {
        // The URL is reported before launching, so callers still receive it when the browser fails
        // to open.
        onUrl(url)
        try {
            delegate.open(url)
        } catch (error: Exception) {
            // Only the exception type is logged.
            logger.warn("review_browser_launch_failed", "reason" to error.javaClass.simpleName)
        }
    }
}
