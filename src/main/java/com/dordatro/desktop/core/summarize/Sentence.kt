/*
 * Holds one sentence with its offsets in the source text.
 */
package com.dordatro.desktop.core.summarize

/**
 * SentenceSplitter sets text to input.substring(start, end), so end is exclusive.
 */
data class Sentence(val text: String, val start: Int, val end: Int)
