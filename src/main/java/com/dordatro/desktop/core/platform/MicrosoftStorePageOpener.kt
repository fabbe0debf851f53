package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.update.StorePageOpener

/**
 * Windows: opens the app's Microsoft Store page, in the Store app first via the `ms-windows-store://` deep link, with
 * the web listing as the fallback.
 */
class MicrosoftStorePageOpener(
    private val launcher: SystemBrowserLauncher,
    private val logger: Logger,
) : StorePageOpener {

    override fun open() {
        // The Store deep link comes first, and the web listing covers machines where it fails to
        // launch.
        if (attempt("ms-windows-store://pdp/?productid=YOUR_PRODUCT_ID", "store")) return
        if (attempt("https://apps.microsoft.com/detail/YOUR_PRODUCT_ID", "web")) return
        // This is reached only when both attempts threw.
        logger.warn("update_store_page_failed")
    }

    private fun attempt(url: String, via: String): Boolean =
        try {
            launcher.open(url)
            logger.info("update_store_page_opened", "via" to via)
            true
        } catch (e: Exception) {
            logger.info("update_store_page_attempt_failed", "via" to via, "cause" to e::class.simpleName)
            false
        }
}
