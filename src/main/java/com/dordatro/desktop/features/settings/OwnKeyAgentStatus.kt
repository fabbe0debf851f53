package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.ProviderProblem
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import java.time.Instant

/**
 * What the picked model of the current provider can show for an agent turn, as runtime status
 * for the connection card.
 * `Verified` carries the expiry of the probe that confirmed it.
 */
sealed interface OwnKeyAgentStatus {
    /** Nothing runtime to show yet. */
    data object NotTested : OwnKeyAgentStatus

    /** A probe passed: the model can answer. */
    data class Verified(val expiresAt: Instant) : OwnKeyAgentStatus

    /**
     * The model is known not to be usable for this work, so the card states it as fact instead
     * of inviting a test.
     */
    data object Ineligible : OwnKeyAgentStatus

    /** Probed, but neither yes nor no; may well be a temporary problem. */
    data class Inconclusive(
        val errorCode: String,
        /**
         * The parsed rejection, when the provider's error told us more than the bare code. Null
         * when there was nothing to parse; the settings card then shows the bare code.
         */
        val problem: ProviderProblem? = null,
    ) : OwnKeyAgentStatus

    /** The configured model is not a model we may offer for the active provider. */
    data class RouteDenied(val reason: RouteDenial) : OwnKeyAgentStatus
}
