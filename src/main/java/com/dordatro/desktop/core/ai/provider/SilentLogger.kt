/*
 * Supplies a stateless Logger singleton whose methods accept an event name and fields but return
 * Unit at once, writing nothing anywhere.
 */
package com.dordatro.desktop.core.ai.provider

import com.dordatro.desktop.core.logging.Logger

/** Logger that discards every event. */
internal object SilentLogger : Logger {
    override fun info(event: String, vararg fields: Pair<String, Any?>) = Unit
    override fun warn(event: String, vararg fields: Pair<String, Any?>) = Unit
    /**
     * The cause is dropped along with the fields, so an error logged here leaves no trace.
     */
    override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) = Unit
}
