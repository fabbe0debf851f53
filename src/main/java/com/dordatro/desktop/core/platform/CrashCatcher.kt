package com.dordatro.desktop.core.platform

/**
 * Installs a default uncaught-exception handler so an uncaught JVM crash is recorded through [record].
 *
 * [record] is called first and any throwable it raises is ignored. Afterwards the default handler
 * that was installed when [install] ran is called; if there was none, the stack trace is printed.
 */
class CrashCatcher(
        private val record: (thread: Thread, error: Throwable) -> Unit,
) {
    /** Makes this the JVM's default uncaught-exception handler. */
    fun install() {
        // Captured before replacing, so the new handler delegates to the earlier one rather than
        // to itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                record(thread, error)
            } catch (ignored: Throwable) {
                // Recording must never be able to prevent the original crash from being reported.
            }
            // Chaining keeps whatever crash handling was already installed.
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                error.printStackTrace()
            }
        }
    }
}
