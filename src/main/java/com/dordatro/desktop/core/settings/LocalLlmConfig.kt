package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Configuration for the on-device LLM runtime: memory headroom, context size, GPU offload,
 * sampling parameters, engine timeouts and the engine restart budget.
 *
 * [validate] reports every out-of-range setting as a [ConfigError].
 */
@Serializable
data class LocalLlmConfig(
    val headroomMb: Long = 1536,
    val contextTokens: Int = 12288,
    val gpuLayers: Int = 99,
    val sampling: LocalLlmSamplingConfig = LocalLlmSamplingConfig(),
    val engineStartTimeoutSeconds: Int = 180,
    val firstTokenTimeoutSeconds: Int = 180,
    val interTokenTimeoutSeconds: Int = 60,
    val engineRestartBudget: Int = 3,
) {
    companion object {
        /** Smallest context window accepted by [validate]. */
        const val MIN_CONTEXT_TOKENS = 2048
    }

    /**
     * Checks run independently, so every failing field is reported once; an empty list means the
     * config is valid.
     */
    fun validate(): List<ConfigError> = buildList {
        if (headroomMb < 0) add(ConfigError.LocalLlmHeadroomNegative)
        if (contextTokens < MIN_CONTEXT_TOKENS) add(ConfigError.LocalLlmContextTooSmall)
        if (gpuLayers < 0) add(ConfigError.LocalLlmGpuLayersNegative)
        // Zero is rejected for timeouts though other limits allow it; all three share one error,
        // which does not say which timeout failed.
        if (engineStartTimeoutSeconds <= 0 || firstTokenTimeoutSeconds <= 0 ||
            interTokenTimeoutSeconds <= 0
        ) add(ConfigError.LocalLlmTimeoutInvalid)
        if (engineRestartBudget < 0) add(ConfigError.LocalLlmBudgetInvalid)
        // A NaN sampling value fails every comparison and is reported as invalid.
        if (!sampling.isValid()) add(ConfigError.LocalLlmSamplingInvalid)
    }

    /** Probabilities must lie in [0, 1]; the other sampling values must not be negative. */
    private fun LocalLlmSamplingConfig.isValid(): Boolean =
        temperature >= 0.0 &&
            topP in 0.0..1.0 &&
            topK >= 0 &&
            minP in 0.0..1.0 &&
            presencePenalty >= 0.0
}
