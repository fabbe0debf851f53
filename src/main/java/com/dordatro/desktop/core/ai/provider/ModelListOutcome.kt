package com.dordatro.desktop.core.ai.provider

import com.dordatro.desktop.core.ai.AIError

/** Outcome of a model-list probe. */
sealed interface ModelListOutcome {
    /** The probe succeeded and [models] is the filtered chat-model list. */
    data class Models(val models: List<ModelChoice>, val unfilteredCount: Int) : ModelListOutcome

    /** The probe succeeded but every returned id was filtered out as non-chat. */
    data class NoChatModels(val unfilteredCount: Int) : ModelListOutcome

    /**
     * The provider refused the supplied key; no status or models are carried.
     */
    data object KeyRejected : ModelListOutcome

    /**
     * retryAfterSeconds may be null, meaning no wait time is known.
     */
    data class RateLimited(val retryAfterSeconds: Long?) : ModelListOutcome

    /** The provider could not be reached. */
    data class Unreachable(val error: AIError) : ModelListOutcome

    /** Any other provider-level failure, with the status when known. */
    data class ProviderError(val status: Int?) : ModelListOutcome
}
