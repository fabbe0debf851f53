package com.dordatro.desktop.core.ai

/**
 * Routes by which AI requests can be served.
 */
enum class AiRoute {
    DORDATRO_AI,
    OWN_KEY,
    LOCAL;

    companion object {
        /**
         * Matches exact constant names only; null or any unrecognised string gives null.
         */
        fun fromStorage(raw: String?): AiRoute? = entries.firstOrNull { it.name == raw }
    }
}
