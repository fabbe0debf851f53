package com.dordatro.desktop.core.auth

/**
 * Opens a URL in the system browser.
 */
fun interface SystemBrowserLauncher {
    /**
     * As a fun interface, a lambda `{ url -> ... }` can implement it.
     */
    fun open(url: String)
}
