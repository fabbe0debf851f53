package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AiRoute
import java.util.Locale

/**
 * The concrete model identity the turn is pinned to: route, normalized endpoint, exact model id,
 * catalog revision, adapter/protocol versions, capabilities, and the token bounds.
 *
 * @property policyHash the planner-resolved execution-policy binding, or null for an
 *   ordinary turn bound only to a model.
 */
data class ModelBinding(
    val route: AiRoute,
    val endpointIdentity: String,
    val modelId: String,
    val catalogRevision: Long?,
    val adapterVersion: Int,
    val protocolVersion: Int,
    val capabilities: ModelCapabilities,
    val maxInputTokens: Int,
    val maxOutputTokens: Int,
    val tokenizer: TokenizerBound,
    val pricing: ModelPricing?,
    /** Planner-resolved execution policy; null for an ordinary model-bound turn. */
    val policyHash: String?,
    /** The upstream display-label suffix, or null for none. */
    val upstreamLabel: String?,
) {
    companion object {
        const val DORDATRO_MODEL_ALIAS = "dordatro-default"

        /** The selector-visible alias for the planner route. */
        const val DORDATRO_PLANNER_ALIAS = "dordatro-planner"
        const val SUPPORTED_AGENT_PROTOCOL = 1
        const val ADAPTER_VERSION = 1
        /**
         * Length of "://".
         */
        private const val SCHEME_SEPARATOR_LENGTH = 3

        /**
         * Normalizes an endpoint for the binding: surrounding whitespace and trailing `/`
         * stripped and the scheme/host part left of the path lowercased, while path case is
         * preserved exactly. With no `://` the trimmed string is returned unchanged.
         */
        fun normalizeEndpoint(baseUrl: String): String {
            val trimmed = baseUrl.trim().trimEnd('/')
            val schemeEnd = trimmed.indexOf("://")
            if (schemeEnd < 0) return trimmed
            // The search starts past "://" so the separator's slashes are not taken as the path
            // start. With no further slash, the whole string is lowercased.
            val pathStart =
                trimmed.indexOf('/', startIndex = schemeEnd + SCHEME_SEPARATOR_LENGTH).let { if (it < 0) trimmed.length else it }
            return trimmed.substring(0, pathStart).lowercase(Locale.ROOT) + trimmed.substring(pathStart)
        }
    }
}
