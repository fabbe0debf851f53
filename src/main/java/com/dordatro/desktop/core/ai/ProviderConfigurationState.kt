package com.dordatro.desktop.core.ai

/**
 * Whether the app is ready to send an AI request, and if so, to where.
 */
sealed interface ProviderConfigurationState {

    /**
     * Ready to send; providerId falls back to "custom" when not given.
     */
    data class Configured(
        val baseUrl: String,
        val modelId: String,
        val providerId: String = "custom",
        val providerName: String? = null,
        val modelName: String? = null,
    ) : ProviderConfigurationState

    enum class Reason {
        /**
         * No API key is available for the provider.
         */
        API_KEY_MISSING,

        /** The OS credential store can't be used. */
        SECRET_STORE_UNAVAILABLE,

        /** The provider can't be reached. */
        PROVIDER_UNAVAILABLE,

        /** The user has not chosen a model. */
        MODEL_NOT_CHOSEN,
    }

    /** Why no AI request can be sent yet. */
    data class NotConfigured(
        val reason: Reason,
    ) : ProviderConfigurationState
}
