package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.local.LocalModelId

/**
 * The resolved effective AI configuration for one workspace: exactly one route,
 * plus — when the route is reachable — what a request needs, or the stated
 * [Reason] it is not.
 */
sealed interface WorkspaceAiConfiguration {

    /** The resolved route for this configuration; `null` only for [Unavailable]. */
    val route: AiRoute?
        get() = when (this) {
            is DordatroAi -> AiRoute.DORDATRO_AI
            is OwnKey -> AiRoute.OWN_KEY
            is Local -> AiRoute.LOCAL
            is Unavailable -> null
        }

    /** The Dordatro AI route; carries no further configuration. */
    data object DordatroAi : WorkspaceAiConfiguration

    /**
     * The user's own key. [baseUrl]/[modelId] feed the request.
     *
     * [providerName] / [modelName] are the names of the chosen provider and
     * model; both default to `null` when they are unknown.
     */
    data class OwnKey(
        val baseUrl: String,
        val modelId: String,
        val providerName: String? = null,
        val modelName: String? = null,
    ) : WorkspaceAiConfiguration

    /** On-device route. [model] is the resolved [LocalModelId]. */
    data class Local(val model: LocalModelId) : WorkspaceAiConfiguration

    /** No configuration can complete a request; [reason] is the stated cause. */
    data class Unavailable(val reason: Reason) : WorkspaceAiConfiguration

    /** The `Unavailable.reason` vocabulary. */
    enum class Reason {
        /** No chosen route and no gateway/key/local availability. */
        NO_ROUTE,
        /** This device is not registered. */
        DEVICE_NOT_REGISTERED,
        /** A required own key is absent. */
        KEY_MISSING,
        /** A chosen provider is unknown or turned off. */
        PROVIDER_UNAVAILABLE,
        /** Known provider, no chosen model. */
        MODEL_NOT_CHOSEN,
        /** The secret store is unreadable. */
        SECRET_STORE_UNAVAILABLE,
        /** The server base URL is not configured. */
        SERVER_NOT_CONFIGURED,
        /** The team session could not be obtained. */
        TEAM_SESSION_UNAVAILABLE,
        /** The on-device engine is not ready. */
        LOCAL_NOT_READY,
        /** No server session is held; the user is not signed in. */
        NOT_SIGNED_IN,
    }
}
