/*
 * Each log level goes to one formatter, which prints a timestamp, the level, the event name,
 * space-joined key=value fields and, if a cause is given, only its simple class name.
 */
package com.dordatro.desktop.core.logging

import java.time.Instant

/** stderr, one structured line per event. */
class ConsoleLogger : Logger {
    override fun info(event: String, vararg fields: Pair<String, Any?>) = emit("INFO", event, null, fields)
    override fun warn(event: String, vararg fields: Pair<String, Any?>) = emit("WARN", event, null, fields)
    override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) =
        emit("ERROR", event, cause, fields)

    private fun emit(level: String, event: String, cause: Throwable?, fields: Array<out Pair<String, Any?>>) {
        val rendered = fields.joinToString(" ") { "${it.first}=${it.second}" }
        val causeSuffix = if (cause != null) " cause=${cause::class.simpleName}" else ""
        // With no fields and no cause, `rendered` is empty and leaves a trailing space, so trimEnd
        // turns "… INFO started " into "… INFO started".
        System.err.println("${Instant.now()} $level $event $rendered$causeSuffix".trimEnd())
    }
}
