package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.provider.AuthSpec
import com.dordatro.desktop.core.ai.provider.MaxTokensField

/**
 * Settings for one provider endpoint. Only baseUrl, modelId and apiKey are required. The defaults
 * send no extra headers, turn attribution on, treat 401 and 403 as invalid-key errors and strip no
 * schema keywords. copy() changes single fields.
 */
data class AIProviderConfig(
    val baseUrl: String,
    val modelId: String,
    val apiKey: String,
    val extraHeaders: Map<String, String> = emptyMap(),
    /**
     * Whether the request should identify the app via the OpenRouter-style `HTTP-Referer` /
     * `X-Title` headers. Defaults to true.
     */
    val attribution: Boolean = true,
    /** Which token-limit field this provider/model expects — see [MaxTokensField]. */
    val maxTokensField: MaxTokensField = MaxTokensField.MAX_TOKENS,
    /** HTTP statuses treated as "API key missing/invalid" for targeted error messages. */
    val invalidKeyStatuses: Set<Int> = setOf(HTTP_UNAUTHORIZED, HTTP_FORBIDDEN),
    /** How the key is attached to outgoing requests. */
    val auth: AuthSpec = AuthSpec(),
    /** JSON-Schema keywords to strip from tool schemas for this endpoint. Empty by default. */
    val toolSchemaOmitKeywords: Set<String> = emptySet(),
) {
    companion object {
        // Semantic names for the shared "invalid key" statuses — see invalidKeyStatuses.
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
    }
}
