package com.dordatro.desktop.core.logging

/**
 * Structured logging: callers pass an event name plus key/value fields instead of ad-hoc
 * strings.
 */
interface Logger {
    fun info(event: String, vararg fields: Pair<String, Any?>)
    fun warn(event: String, vararg fields: Pair<String, Any?>)
    /**
     * The default drops the cause, so a logger that doesn't override this overload never sees the
     * throwable.
     */
    fun warn(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) =
        warn(event, *fields)
    fun error(event: String, cause: Throwable? = null, vararg fields: Pair<String, Any?>)
}
