package com.dordatro.desktop.core.reporting

/**
 * The seam a classified failure is handed to, together with its fields and the breadcrumb trail.
 */
interface FailureCapture {
    /**
     * Hand one classified failure to the capture, with the breadcrumbs recorded before it.
     */
    fun capture(
        kind: ReportKind,
        event: String,
        cause: Throwable?,
        fields: Array<out Pair<String, Any?>>,
        breadcrumbs: List<String>,
    )
}
