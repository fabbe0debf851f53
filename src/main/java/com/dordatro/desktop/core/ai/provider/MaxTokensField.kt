package com.dordatro.desktop.core.ai.provider

/**
 * Which JSON field carries the requested output cap on the wire.
 */
enum class MaxTokensField(val wireName: String) {
    /**
     * wireName is the exact JSON key; fromWire matches it case-sensitively, with no trimming.
     */
    MAX_TOKENS("max_tokens"),
    MAX_COMPLETION_TOKENS("max_completion_tokens"),
    ;

    companion object {
        /**
         * Resolves a wire-name string (e.g. `"max_tokens"`) back to the enum.
         * Returns null when [raw] is null or unknown.
         */
        fun fromWire(raw: String?): MaxTokensField? = entries.firstOrNull { it.wireName == raw }
    }
}
