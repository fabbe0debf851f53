package com.dordatro.desktop.core.agent.finalize

/**
 * Markdown markers stripped from a prose answer, each with where its inner content lands.
 */
class StrippedMarkup(val markdown: String, val hints: List<MarkerHint>)
