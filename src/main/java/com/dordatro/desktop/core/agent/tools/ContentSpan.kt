package com.dordatro.desktop.core.agent.tools

/**
 * One span of a passage: its [handle] and its [text].
 */
data class ContentSpan(val handle: String, val text: String)
