/*
 * Immutable bundle of limits whose constructor validates every field, so any ChatConfig instance,
 * including the shared default, holds in-range values.
 */
package com.dordatro.desktop.core.domain.chat

/**
 * Limits applied when answering a chat question: caps on brains, question,
 * history and context sizes, plus the search concurrency.
 */
data class ChatConfig(
    val maxBrainsPerQuestion: Int = 8,
    val maxQuestionCharacters: Int = 8_000,
    val maxHistoryMessages: Int = 8,
    val maxHistoryCharacters: Int = 12_000,
    val maxContextItems: Int = 8,
    val maxContextCharacters: Int = 20_000,
    val searchConcurrency: Int = 4,
) {
    /**
     * Each require throws IllegalArgumentException on the first failing check; the two history
     * caps accept 0 (for example maxHistoryMessages = 0), while every other limit must be at least
     * 1.
     */
    init {
        require(maxBrainsPerQuestion >= 1) { "maxBrainsPerQuestion must be >= 1" }
        require(maxQuestionCharacters >= 1) { "maxQuestionCharacters must be >= 1" }
        require(maxHistoryMessages >= 0) { "maxHistoryMessages must be >= 0" }
        require(maxHistoryCharacters >= 0) { "maxHistoryCharacters must be >= 0" }
        require(maxContextItems >= 1) { "maxContextItems must be >= 1" }
        require(maxContextCharacters >= 1) { "maxContextCharacters must be >= 1" }
        require(searchConcurrency >= 1) { "searchConcurrency must be >= 1" }
    }

    companion object {
        /**
         * A single shared instance, built once with every default value.
         */
        val default = ChatConfig()
    }
}
