/*
 * Gives every Logger method an empty body, so callers that need a Logger can take this one and
 * emit nothing.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.logging.Logger

/** A [Logger] that drops every event. */
internal object SilentLogger : Logger {
	override fun info(event: String, vararg fields: Pair<String, Any?>) {}
	override fun warn(event: String, vararg fields: Pair<String, Any?>) {}
	/**
	 * The cause is ignored as well, so a Throwable passed here is neither printed nor rethrown.
	 */
	override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) {}
}
