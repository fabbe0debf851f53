package com.dordatro.desktop.core.platform

/**
 * Minimal OS-level notifier interface.
 */
fun interface OsNotifier {
    /**
     * The caller gets no result back, so it cannot tell whether the notification was shown.
     */
    fun notify(title: String, body: String)
}
