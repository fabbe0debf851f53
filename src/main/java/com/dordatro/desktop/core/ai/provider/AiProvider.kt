package com.dordatro.desktop.core.ai.provider

/**
 * One AI provider entry.
 *
 * @property id stable token used to name the secret (`ai-key-<id>`), or "custom".
 * @property auth how the credential is sent.
 * @property extraHeaders extra HTTP headers for this provider; may be empty.
 * @property maxTokensField the token-cap field name the model dialect expects.
 * @property keyConsoleUrl where the user gets a key; null = none.
 * @property keyPrefixHint e.g. "sk-or-v1-"; null = no hint.
 * @property invalidKeyStatuses HTTP statuses that mean "your key is wrong" for this provider.
 * @property toolSchemaOmitKeywords JSON-Schema keywords to drop from tool schemas before
 *   sending to this provider. Default empty.
 * @property models optional per-provider model discovery. null = no catalogue fetch.
 */
data class AiProvider(
    val id: String,
    val displayName: String,
    val baseUrl: String,
    val auth: AuthSpec,
    val extraHeaders: Map<String, String>,
    val attribution: Boolean,
    val maxTokensField: MaxTokensField,
    val keyConsoleUrl: String?,
    val keyPrefixHint: String?,
    val invalidKeyStatuses: Set<Int>,
    val toolSchemaOmitKeywords: Set<String> = emptySet(),
    val models: ModelsListSpec?,
) {
    /** The canonical secret name this provider's key lives under. */
    val secretName: String get() = SECRET_PREFIX + id

    /** True for the custom provider. */
    val isCustom: Boolean get() = id == CUSTOM_ID

    companion object {
        /**
         * secretName is this prefix plus the id, so id "demo" gives "ai-key-demo". Changing the
         * prefix changes every provider's secret name at once, and keys saved under the old names
         * would no longer match.
         */
        const val SECRET_PREFIX: String = "ai-key-"
        /**
         * isCustom compares only the id with this value, so any provider built with id "custom"
         * counts as custom. Custom's own key lives under "ai-key-custom".
         */
        const val CUSTOM_ID: String = "custom"

        /**
         * The single open-ended provider; its base URL defaults to OpenRouter.
         */
        val Custom = AiProvider(
            id = CUSTOM_ID,
            displayName = "Custom",
            baseUrl = "https://openrouter.ai/api/v1",
            auth = AuthSpec(),
            extraHeaders = emptyMap(),
            attribution = true,
            maxTokensField = MaxTokensField.MAX_TOKENS,
            keyConsoleUrl = null,
            keyPrefixHint = null,
            invalidKeyStatuses = setOf(401, 403),
            models = null,
        )
    }
}
