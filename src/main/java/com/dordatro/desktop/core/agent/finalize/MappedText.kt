package com.dordatro.desktop.core.agent.finalize

/**
 * Rewritten text paired with the ORIGINAL offset of every rewritten character. The map has
 * `text.length + 1` entries; the final entry is the original length, so a half-open range ending at the
 * end still maps cleanly.
 */
class MappedText(val text: String, val origin: IntArray)
