/*
 * Holds one provider's settings as a serializable entry, with defaults for every field except id,
 * displayName and baseUrl. validate gathers every field error into one list instead of stopping at
 * the first one. toProvider builds an AiProvider, turning the maxTokensField string into its enum
 * and the lists into sets.
 */
package com.dordatro.desktop.core.ai.provider

import kotlinx.serialization.Serializable

/**
 * One spec-configured provider. [toProvider] strips the trailing slash from
 * baseUrl.
 */
@Serializable
data class AiProviderEntry(
    val id: String,
    val displayName: String,
    val enabled: Boolean = true,
    val wire: String = "OPENAI_CHAT_COMPLETIONS",
    val baseUrl: String,
    val auth: AuthSpec = AuthSpec(),
    val extraHeaders: Map<String, String> = emptyMap(),
    val attribution: Boolean = false,
    val maxTokensField: String = MaxTokensField.MAX_TOKENS.wireName,
    val keyConsoleUrl: String? = null,
    val keyPrefixHint: String? = null,
    val invalidKeyStatuses: List<Int> = listOf(
        AiProviderEntry.UNAUTHORIZED,
        AiProviderEntry.FORBIDDEN,
    ),
    val toolSchemaOmitKeywords: List<String> = emptyList(),
    val models: ModelsListSpec? = null,
) {
    /**
     * Field errors, each prefixed "$id: ". Empty when the entry is valid.
     */
    fun validate(): List<String> = buildList {
        // matches needs the whole id to fit, so "Open-AI" fails on its capitals and "" fails the
        // length bound.
        if (!ID_PATTERN.matches(id)) add("id must match [a-z0-9-]{1,32}")
        // "custom" passes the pattern, so only this check rejects it.
        if (id == "custom") add("id 'custom' is built in")
        if (displayName.isBlank()) add("displayName must not be blank")
        // The wire string must equal an enum constant name exactly, with the same case.
        if (ProviderWire.entries.none { it.name == wire }) add("wire '$wire' is not supported")
        addAll(validateUrl(baseUrl, "baseUrl"))
        auth.validate().forEach { add(it) }
        // An unknown value here becomes MAX_TOKENS in toProvider, so the entry builds without this
        // error ever surfacing.
        if (MaxTokensField.fromWire(maxTokensField) == null) {
            add("maxTokensField '$maxTokensField' is unknown")
        }
        keyConsoleUrl?.let { addAll(validateUrl(it, "keyConsoleUrl")) }
        if (invalidKeyStatuses.isEmpty()) add("invalidKeyStatuses must not be empty")
        toolSchemaOmitKeywords
            .filterNot { it in AiProviderEntry.OMITTABLE_SCHEMA_KEYWORDS }
            .forEach { add("toolSchemaOmitKeywords '$it' is not a bound keyword") }
        // Nested auth and models errors also get the id prefix from the final map.
        models?.validate()?.forEach { add(it) }
    }.map { "$id: $it" }

    fun toProvider(): AiProvider = AiProvider(
        id = id,
        displayName = displayName,
        baseUrl = baseUrl.trimEnd('/'),
        auth = auth,
        extraHeaders = extraHeaders,
        attribution = attribution,
        maxTokensField = MaxTokensField.fromWire(maxTokensField)
            ?: MaxTokensField.MAX_TOKENS,
        keyConsoleUrl = keyConsoleUrl,
        keyPrefixHint = keyPrefixHint,
        invalidKeyStatuses = invalidKeyStatuses.toSet(),
        toolSchemaOmitKeywords = toolSchemaOmitKeywords.toSet(),
        models = models,
    )

    companion object {
        const val UNAUTHORIZED = 401
        const val FORBIDDEN = 403

        // Bound-style schema keywords that an entry may ask to have omitted from tool schemas.
        val OMITTABLE_SCHEMA_KEYWORDS = setOf(
            "maxItems",
            "minItems",
            "maxLength",
            "minLength",
            "maximum",
            "minimum",
        )
        val ID_PATTERN = Regex("[a-z0-9-]{1,32}")
    }
}
