package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.logging.Logger

/**
 * [OsNotifier] that delegates delivery to a [buildCommand] argv run via [runner].
 *
 * Keeping argv construction and execution injectable keeps this class free of direct
 * `ProcessBuilder` calls. This class does not inspect the command; whoever supplies
 * [buildCommand] decides how title and body are passed to the OS tool.
 *
 * Failures ([buildCommand] or [runner] throwing) are logged, not rethrown.
 */
class CommandOsNotifier(
        private val buildCommand: (title: String, body: String) -> List<String>,
        private val runner: (List<String>) -> Unit,
        private val logger: Logger,
) : OsNotifier {
    override fun notify(title: String, body: String) {
        // Only Exception is caught. An Error still propagates, while an ordinary delivery failure
        // never reaches the caller.
        try {
            runner(buildCommand(title, body))
        } catch (e: Exception) {
            // Falls back to the class name because many exceptions carry no message.
            logger.warn(
                    "os_notification_failed",
                    "reason" to (e.message ?: e.javaClass.simpleName),
            )
        }
    }
}
