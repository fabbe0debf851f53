package com.dordatro.desktop.core.agent.finalize

/** A source label plus the handles of the spans that support it. */
data class SourceSupport(val sourceLabel: String, val spanHandles: List<String>)
