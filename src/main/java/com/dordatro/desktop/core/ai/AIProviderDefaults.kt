package com.dordatro.desktop.core.ai

object AIProviderDefaults {
    const val OPENROUTER_BASE_URL = "https://openrouter.ai/api/v1"
    /**
     * A vendor-prefixed model id, the form that OpenRouter-style endpoints like
     * OPENROUTER_BASE_URL take.
     */
    const val DEFAULT_MODEL_ID = "anthropic/claude-sonnet-4.5"
    /** Secret-store key of the legacy single API key. */
    const val LEGACY_API_KEY_SECRET_NAME = "ai-provider-api-key"
    /** Provider id the legacy single key belongs to. */
    const val LEGACY_DEFAULT_PROVIDER_ID = "openrouter"
    /** Provider ids of the accounts seeded by default. */
    val DEFAULT_ACCOUNTS = listOf("openai", "anthropic")
}
