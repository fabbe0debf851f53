package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.ProviderConfigurationState.Reason
import com.dordatro.desktop.core.ai.provider.AiProvider
import com.dordatro.desktop.core.ai.provider.AiProviderCatalogLoader
import com.dordatro.desktop.core.ai.provider.AiProviders
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.SettingsStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persisted, user-selected AI provider settings.
 * [resolveConfig] returns a config only when a provider is chosen, its key is saved and a model
 * is set. [providers] is the provider catalog the UI reads provider metadata (labels,
 * attribution) from.
 */
class AIProviderSettings(
    private val settingsStore: SettingsStore,
    private val secretStore: SecretStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    val providers: AiProviders = AiProviderCatalogLoader.shipped(),
) : AIEndpointResolver {

    /** One-shot migration of the pre-catalog single-key settings; runs at most once per process. */
    private val migration = Mutex()

    /**
     * Read without the lock as a fast path in migrateIfNeeded, so the write made under the lock
     * must be visible to other threads.
     */
    @Volatile
    private var migrated = false

    /**
     * Per-secret key cache. A `null` payload means "no key". Every write below goes through this
     * instance, so the cache stays authoritative for its reads.
     */
    private val cachedKeys = ConcurrentHashMap<String, CachedKey>()

    /** The provider the user picked, or null when none has been chosen. */
    suspend fun activeProvider(): AiProvider? {
        migrateIfNeeded()
        return providers.byId(settingsStore.get().aiProviderId)
    }

    /**
     * How far the chosen provider is from being usable, or why it isn't. No provider id after
     * migration means the migration could not read the secret store.
     */
    suspend fun configurationState(): ProviderConfigurationState {
        migrateIfNeeded()
        val settings = settingsStore.get()
        // Migration sets a provider id on every path except a failed secret-store read, so a null
        // id here points to that failure.
        if (settings.aiProviderId == null) return ProviderConfigurationState.NotConfigured(Reason.SECRET_STORE_UNAVAILABLE)
        val provider = providers.byId(settings.aiProviderId)
            ?: return ProviderConfigurationState.NotConfigured(Reason.PROVIDER_UNAVAILABLE)
        val key = try {
            readKey(provider.secretName)
        } catch (e: Exception) {
            // The key may exist but is unreadable; report that rather than a missing key.
            logger.warn("secret_store_unavailable", "cause" to e::class.simpleName)
            return ProviderConfigurationState.NotConfigured(Reason.SECRET_STORE_UNAVAILABLE)
        }
        if (key == null) return ProviderConfigurationState.NotConfigured(Reason.API_KEY_MISSING)
        val modelId = modelIdFor(provider, settings.aiModelId, settings.aiBaseUrl)
            ?: return ProviderConfigurationState.NotConfigured(Reason.MODEL_NOT_CHOSEN)
        return ProviderConfigurationState.Configured(
            baseUrl = baseUrlFor(provider, settings.aiBaseUrl),
            modelId = modelId,
            providerId = provider.id,
            // The Custom fallback has no display name to introduce.
            providerName = if (!provider.isCustom) provider.displayName else null,
            modelName = settings.aiModelName?.takeIf { it.isNotBlank() },
        )
    }

    override suspend fun resolveConfig(): AIProviderConfig? {
        migrateIfNeeded()
        val settings = settingsStore.get()
        val provider = providers.byId(settings.aiProviderId) ?: return null
        val key = try {
            readKey(provider.secretName)
        } catch (e: Exception) {
            // A secret-store failure degrades to "no key" instead of crashing the request coroutine.
            logger.warn("secret_store_unavailable", "cause" to e::class.simpleName)
            return null
        }
        if (key == null) return null
        val modelId = modelIdFor(provider, settings.aiModelId, settings.aiBaseUrl) ?: return null
        return AIProviderConfig(
            baseUrl = baseUrlFor(provider, settings.aiBaseUrl),
            modelId = modelId,
            apiKey = key,
            extraHeaders = provider.extraHeaders,
            attribution = provider.attribution,
            maxTokensField = provider.maxTokensField,
            invalidKeyStatuses = provider.invalidKeyStatuses,
            auth = provider.auth,
            toolSchemaOmitKeywords = provider.toolSchemaOmitKeywords,
        )
    }

    /** The key for [provider], or null when none is saved or the secret store can't be read. */
    suspend fun apiKeyFor(provider: AiProvider): String? = try {
        readKey(provider.secretName)
    } catch (e: Exception) {
        logger.warn("secret_store_unavailable", "cause" to e::class.simpleName)
        null
    }

    /**
     * The accounts the UI lists: the default accounts plus every connected or key-saved
     * provider. Custom is never listed.
     */
    suspend fun accounts(): List<AiProvider> {
        migrateIfNeeded()
        val settings = settingsStore.get()
        // The set removes duplicates. Ids missing from the catalog are dropped by the filter
        // below.
        val selectable = (AIProviderDefaults.DEFAULT_ACCOUNTS + settings.aiConnectedProviderIds +
            settings.aiKeySavedProviderIds).toSet()
        // Results follow catalog order, not the order in which providers were connected.
        return providers.all.filter { !it.isCustom && it.id in selectable }
    }

    /** Every non-custom catalog provider that isn't already an account. */
    suspend fun connectable(): List<AiProvider> {
        val connected = accounts().map { it.id }.toSet()
        return providers.all.filter { !it.isCustom && it.id !in connected }
    }

    /** Adds [provider] to the connected accounts and makes it the active one. */
    suspend fun connectProvider(provider: AiProvider) {
        // distinct() keeps a reconnect from adding the same id twice.
        settingsStore.update { it.copy(aiConnectedProviderIds = (it.aiConnectedProviderIds + provider.id).distinct()) }
        logger.info("ai_provider_connected", "provider" to provider.id)
        selectProvider(provider)
    }

    /**
     * Removes [providerId] from the connected accounts. If it was the active provider, the first
     * remaining account is selected.
     */
    suspend fun disconnectProvider(providerId: String) {
        settingsStore.update { it.copy(aiConnectedProviderIds = it.aiConnectedProviderIds - providerId) }
        logger.info("ai_provider_disconnected", "provider" to providerId)
        // The settings are read after the update. The active provider changes only when it was the
        // one disconnected.
        if (settingsStore.get().aiProviderId != providerId) return
        // The removed provider remains in accounts() if it is a default account or still has a
        // saved key, so it can be chosen again. With no accounts at all, the selection is left as
        // it was.
        accounts().firstOrNull()?.let { selectProvider(it) }
    }

    /** Whether the user has saved an API key for [providerId]. Runs the migration first. */
    suspend fun hasKey(providerId: String): Boolean {
        migrateIfNeeded()
        // Answers from the settings list, not the secret store, so the result doesn't depend on
        // the store being readable.
        return providerId in settingsStore.get().aiKeySavedProviderIds
    }

    /** Stores [key] for the active provider, or for Custom when none is chosen. */
    suspend fun setApiKey(key: String) = setApiKey(activeProvider() ?: providers.custom, key)

    /**
     * Stores the key under the provider's secret slot, after dropping surrounding quotes or
     * backticks and a pasted `Bearer ` prefix (see [cleanKey]).
     */
    suspend fun setApiKey(provider: AiProvider, key: String) {
        // Example: a pasted `"Bearer sk-1"`, quotes included, becomes sk-1. The prefix match is
        // case-sensitive, so "bearer " is kept.
        val trimmed = cleanKey(key)
        // Checked after cleaning, so input made only of quotes or "Bearer " is rejected and
        // nothing is stored.
        require(trimmed.isNotEmpty()) { "API key must not be blank" }
        // The store is written first. If the put throws, the cache and the key-saved list stay
        // unchanged.
        withContext(ioDispatcher) { secretStore.put(provider.secretName, trimmed) }
        // Keep the cache in step with the store so later reads see the new key.
        cachedKeys[provider.secretName] = CachedKey(trimmed)
        settingsStore.update {
            it.copy(aiKeySavedProviderIds = (it.aiKeySavedProviderIds + provider.id).distinct())
        }
        logger.info("ai_api_key_stored", "provider" to provider.id)
    }

    /** Deletes the active provider's stored key, or Custom's when none is chosen. */
    suspend fun clearApiKey() = clearApiKey(activeProvider() ?: providers.custom)

    /**
     * Deletes [provider]'s stored key and drops it from the key-saved providers. If it is the
     * active, non-custom provider, the chosen model is cleared as well.
     */
    suspend fun clearApiKey(provider: AiProvider) {
        // The key is blanked rather than deleted. readKey and the migration both treat a blank
        // value as no key.
        withContext(ioDispatcher) { secretStore.put(provider.secretName, "") }
        // Cache the absent key explicitly so later reads don't return the removed one.
        cachedKeys[provider.secretName] = CachedKey(null)
        settingsStore.update { current ->
            val activeIsOrphaned = current.aiProviderId == provider.id && !provider.isCustom
            current.copy(
                aiModelId = if (activeIsOrphaned) null else current.aiModelId,
                aiModelName = if (activeIsOrphaned) null else current.aiModelName,
                aiKeySavedProviderIds = current.aiKeySavedProviderIds - provider.id,
            )
        }
        logger.info("ai_api_key_cleared", "provider" to provider.id)
    }

    /**
     * Makes [provider] active, clearing any previously chosen model when the provider changes —
     * a model id of one provider is meaningless under another.
     */
    suspend fun selectProvider(provider: AiProvider) {
        migrateIfNeeded()
        settingsStore.update { current ->
            val providerChanged = current.aiProviderId != provider.id
            current.copy(
                // Custom keeps a typed model; catalog providers start without one.
                aiModelId = if (providerChanged && !provider.isCustom) null else current.aiModelId,
                aiProviderId = provider.id,
                // A model belongs to one provider only; its display name cannot follow.
                aiModelName = if (providerChanged) null else current.aiModelName,
            )
        }
        logger.info("ai_provider_selected", "provider" to provider.id)
    }

    /** Binds the chosen model (and its display name, if any) to the active provider. */
    suspend fun chooseModel(modelId: String, modelName: String?) {
        // Checked before trimming, so a whitespace-only id is rejected. A blank modelName is
        // stored as null.
        require(modelId.isNotBlank()) { "model id must not be blank" }
        settingsStore.update { current ->
            current.copy(
                aiModelId = modelId.trim(),
                aiModelName = modelName?.trim()?.takeIf(String::isNotEmpty),
            )
        }
        logger.info("ai_model_chosen")
    }

    /**
     * Updates the Custom endpoint and model. Null or blank values clear them, and the model
     * display name is always dropped.
     */
    suspend fun updateEndpoint(baseUrl: String?, modelId: String?) {
        // Writes regardless of the active provider, so it also replaces a catalog provider's
        // chosen model.
        settingsStore.update { current ->
            current.copy(
                aiBaseUrl = baseUrl?.let(::cleanBaseUrl)?.takeIf(String::isNotEmpty),
                aiModelId = modelId?.trim()?.takeIf(String::isNotEmpty),
                // A manually typed model has no provider-supplied display name to retain.
                aiModelName = null,
            )
        }
        logger.info("ai_endpoint_updated")
    }

    /**
     * Folds the pre-catalog single-key settings into the catalog model: the shared key moves
     * into the matching provider's secret slot, that provider is selected, and the legacy slot
     * is blanked. A persisted selection short-circuits it.
     */
    private suspend fun migrateIfNeeded() {
        if (migrated) return
        migration.withLock {
            // Checked again under the lock, because another caller may have finished the migration
            // while this one waited.
            if (migrated) return
            val settings = settingsStore.get()
            if (settings.aiProviderId != null) {
                // A selection already exists: nothing left to migrate.
                migrated = true
                return
            }
            // A missing or blank endpoint maps to OpenRouter. A typed endpoint maps to OpenRouter
            // only on an exact match after trailing slashes are dropped. Anything else maps to
            // Custom, and a lookup miss falls back to providers.custom.
            val provider = when (val typed = settings.aiBaseUrl?.takeUnless { it.isBlank() }) {
                null -> providers.byId("openrouter")
                else -> if (typed.trimEnd('/') == "https://openrouter.ai/api/v1") {
                    providers.byId("openrouter")
                } else {
                    providers.byId("custom")
                }
            } ?: providers.custom
            // A secret-store failure leaves everything untouched so a later call can re-run.
            val legacyKey = try {
                // A blank legacy value counts as no key, so a legacy slot already blanked by an
                // earlier partial run moves nothing.
                withContext(ioDispatcher) { secretStore.get("ai-provider-api-key")?.takeIf(String::isNotBlank) }
            } catch (e: Exception) {
                logger.warn("secret_store_unavailable", "cause" to e::class.simpleName)
                return
            }
            if (legacyKey != null) {
                // The key is copied before the legacy slot is blanked. If either put throws, the
                // key still exists somewhere and migrated stays false, so the next call retries.
                withContext(ioDispatcher) {
                    secretStore.put(provider.secretName, legacyKey)
                    // Blank the legacy slot once the key has been copied.
                    secretStore.put("ai-provider-api-key", "")
                }
                cachedKeys[provider.secretName] = CachedKey(legacyKey)
            }
            // A Custom provider gets no pinned model here. modelIdFor supplies the OpenRouter
            // default later if the endpoint targets OpenRouter.
            settingsStore.update {
                it.copy(
                    aiProviderId = provider.id,
                    // Pin the OpenRouter default model when no model was saved.
                    aiModelId = it.aiModelId?.takeIf(String::isNotBlank)
                        ?: "anthropic/claude-sonnet-4.5".takeIf { provider.id == "openrouter" },
                    aiKeySavedProviderIds =
                        if (legacyKey != null) (it.aiKeySavedProviderIds + provider.id).distinct()
                        else it.aiKeySavedProviderIds,
                )
            }
            // Set only after the settings update succeeds. Any earlier exception leaves the
            // migration to run again.
            migrated = true
            logger.info("ai_provider_migrated", "provider" to provider.id, "keyMoved" to (legacyKey != null))
        }
    }

    /** The key for [secretName], read through the cache; a blank stored key counts as absent. */
    private suspend fun readKey(secretName: String): String? {
        // A cached null is returned as-is, so a known-missing key doesn't reach the store again.
        cachedKeys[secretName]?.let { return it.key }
        val key = withContext(ioDispatcher) { secretStore.get(secretName)?.takeIf(String::isNotBlank) }
        // Absent keys are cached too. A store exception propagates before this line, so nothing is
        // cached and the next call asks the store again.
        cachedKeys[secretName] = CachedKey(key)
        return key
    }

    /** Cache entry: an absent key is a real state ("no key"); only a missing entry means "ask the store". */
    private class CachedKey(val key: String?)

    /**
     * The endpoint for [provider]: a catalog provider's own host, or the Custom fallback's typed
     * endpoint, defaulting to OpenRouter when none is typed.
     */
    private fun baseUrlFor(provider: AiProvider, typed: String?): String {
        /**
         * A catalog provider always uses its own base URL and ignores any typed endpoint.
         */
        if (!provider.isCustom) return provider.baseUrl
        return typed?.let(::cleanBaseUrl)?.takeIf(String::isNotEmpty) ?: "https://openrouter.ai/api/v1"
    }

    /**
     * The model to send for [provider]: the saved pick, or — for Custom without a saved model —
     * the OpenRouter default when the endpoint targets OpenRouter, else null.
     */
    private fun modelIdFor(provider: AiProvider, saved: String?, typedBaseUrl: String?): String? {
        val cleaned = saved?.trim()?.takeIf(String::isNotEmpty)
        return when {
            // A catalog provider with no saved model yields null, which callers report as
            // MODEL_NOT_CHOSEN or no config.
            provider.isCustom && cleaned == null ->
                "anthropic/claude-sonnet-4.5".takeIf { usesOpenRouter(typedBaseUrl) }
            else -> cleaned
        }
    }

    companion object {
        /** Strips trailing slashes, then a trailing `/chat/completions` and any slash it exposed. */
        fun cleanBaseUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd('/')
            return if (trimmed.endsWith(CHAT_COMPLETIONS_PATH, ignoreCase = true)) {
                trimmed.dropLast(CHAT_COMPLETIONS_PATH.length).trimEnd('/')
            } else {
                trimmed
            }
        }

        /**
         * Whether [typedBaseUrl] (the raw saved endpoint) targets OpenRouter — blank means an
         * untyped Custom field, which defaults to OpenRouter. Uses the same [cleanBaseUrl]
         * cleaning as the endpoint that is actually sent.
         */
        fun usesOpenRouter(typedBaseUrl: String?): Boolean {
            if (typedBaseUrl.isNullOrBlank()) return true
            // Case-insensitive, unlike the exact comparison the migration uses to pick a provider.
            return cleanBaseUrl(typedBaseUrl).equals("https://openrouter.ai/api/v1", ignoreCase = true)
        }

        /** Strips surrounding whitespace, quotes and backticks, and a pasted `Bearer ` prefix from an API key. */
        fun cleanKey(raw: String): String =
            raw.trim().trim('"', '\'', '`').trim().removePrefix("Bearer ").trim()

        private const val CHAT_COMPLETIONS_PATH = "/chat/completions"
    }
}
