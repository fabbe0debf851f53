package com.dordatro.desktop.core.logging

import com.dordatro.desktop.core.reporting.Breadcrumbs
import com.dordatro.desktop.core.reporting.FailureCapture
import com.dordatro.desktop.core.reporting.ReportKind

/**
 * A logger decorator forwarding to [inner] that hands `warn`/`error` calls to [capture]
 * together with the breadcrumbs recorded so far, and records every call as a breadcrumb.
 * `info` calls become breadcrumbs but never reports.
 */
class ReportingLogger(
    private val inner: Logger,
    private val breadcrumbs: Breadcrumbs,
    private val capture: FailureCapture,
) : Logger {

    override fun info(event: String, vararg fields: Pair<String, Any?>) {
        inner.info(event, *fields)
        breadcrumbs.add("INFO", event, fields)
    }

    /**
     * Routed through the cause overload so both warn forms report exactly once.
     */
    override fun warn(event: String, vararg fields: Pair<String, Any?>) = warn(event, null, *fields)

    override fun warn(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) {
        inner.warn(event, cause, *fields)
        // Reported before the breadcrumb is added, so the snapshot holds only earlier events, not
        // this one.
        report(ReportKind.WARN, event, cause, fields)
        breadcrumbs.add("WARN", event, fields)
    }

    override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) {
        inner.error(event, cause, *fields)
        report(ReportKind.ERROR, event, cause, fields)
        breadcrumbs.add("ERROR", event, fields)
    }

    private fun report(
        kind: ReportKind,
        event: String,
        cause: Throwable?,
        fields: Array<out Pair<String, Any?>>,
    ) {
        val before = breadcrumbs.snapshot()
        try {
            // The failure goes to inner, not this logger, so it is neither reported nor recorded
            // as a breadcrumb; an Error still propagates.
            capture.capture(kind, event, cause, fields, before)
        } catch (e: Exception) {
            // Reporting must not crash the caller — note it via the wrapped logger and move on.
            inner.warn("reporting_capture_failed", "cause" to e::class.simpleName)
        }
    }
}
