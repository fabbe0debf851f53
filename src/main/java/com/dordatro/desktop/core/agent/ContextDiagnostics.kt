package com.dordatro.desktop.core.agent

/**
 * Diagnostic snapshot of context-slicing decisions — how many bytes each
 * section consumed in the request context and how much was truncated.
 */
data class ContextDiagnostics(
    val systemBytes: Int,
    val runtimeBytes: Int,
    val requestBytes: Int,
    val schemaBytes: Int,
    val historyMessages: Int,
    val historyBytes: Int,
    val historyDropped: Int,
    val seedBytes: Int,
    val transcriptBytes: Int,
    val findingsBytes: Int,
    val findingsTruncated: Boolean,
    val runtimeTruncated: Boolean,
    val runtimeOverCap: Boolean,
    /** Optional; null when not provided. */
    val historyExcerpted: Int? = null,
    /** Optional; null when not provided. */
    val latestAnswerWhole: Boolean? = null,
)
