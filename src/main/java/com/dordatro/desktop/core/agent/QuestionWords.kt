package com.dordatro.desktop.core.agent

/** Common question and function words. */
object QuestionWords {
    /**
     * Entries are lowercase with four or more letters, so lookups need lowercased input.
     */
    val ALL: Set<String> = setOf(
        // Question interrogatives.
        "what", "which", "when", "where",
        // Auxiliary / function words.
        "does", "have", "that", "this", "with", "from", "were", "they",
        "about", "there", "their", "into", "been", "will", "would",
        "should", "could",
    )
}
