package com.dordatro.desktop.core.agent.tools

/** Thrown when tool arguments are rejected; carries every validation error. */
class ToolArgumentException(
    val errors: List<ToolArgumentError>,
) : Exception("tool arguments rejected: ${errors.joinToString()}") {

    /**
     * Loggable rejection reason: per error `<CODE>@<path>`, joined by `;`. For UNKNOWN_FIELD the
     * last path segment is replaced by `?`, so the unknown key name is not logged. At most [max]
     * entries, followed by `;+N` for the rest.
     */
    fun logSummary(max: Int = 3): String = errors.take(max).joinToString(";") { error ->
        val path = if (error.code == ToolArgumentErrorCode.UNKNOWN_FIELD) {
            // Keeps everything before the last dot: UNKNOWN_FIELD at "filters.owner" logs as
            // "UNKNOWN_FIELD@filters.?".
            error.path.substringBeforeLast('.', error.path) + ".?"
        } else {
            // Every other code logs its full path unchanged.
            error.path
        }
        "${error.code}@$path"
    } + (if (errors.size > max) ";+${errors.size - max}" else "")
}
