/*
 * Decides whether the configured agent model may be used, and returns a verdict holding the
 * selected binding or the reason it was refused. preflight picks a path from the workspace
 * configuration: own-key models are checked against a stored attestation at the clock's current
 * time, and managed routes are read through the route suppliers. readManaged turns route errors
 * into Failed verdicts. verdict maps an Eligibility onto ModelPreflight for both paths.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.agent.Eligibility
import com.dordatro.desktop.core.ai.agent.IneligibilityReason
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.ModelEligibility
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.settings.EligibilityAttestationRecord

import java.time.Clock
import java.util.concurrent.CancellationException

/**
 * Decides whether the configured agent model may be used.
 *
 * The result carries the exact selected binding.
 */
class AgentPreflightService(
    private val configuration: suspend () -> WorkspaceAiConfiguration,
    private val managedRoute: suspend () -> ManagedRoute?,
    private val freshManagedRoute: (suspend () -> ManagedRoute?)? = null,
    private val attestation: suspend (baseUrl: String, modelId: String) -> EligibilityAttestationRecord?,
    private val clock: Clock,
) {

    /**
     * Local models are refused outright, without consulting any route or attestation.
     */
    suspend fun preflight(): ModelPreflight = when (val config = configuration()) {
        is WorkspaceAiConfiguration.DordatroAi -> managed()
        is WorkspaceAiConfiguration.OwnKey -> verdict(
            ModelEligibility.ownKey(
                baseUrl = config.baseUrl,
                modelId = config.modelId,
                attestation = attestation(config.baseUrl, config.modelId),
                now = clock.instant(),
            ),
        )
        is WorkspaceAiConfiguration.Local ->
            ModelPreflight.Ineligible(IneligibilityReason.NO_NATIVE_TOOL_USE)
        is WorkspaceAiConfiguration.Unavailable ->
            if (config.reason == WorkspaceAiConfiguration.Reason.NOT_SIGNED_IN) {
                // Being signed out is a failure with the same error that readManaged gives for a
                // signed-out account, so callers see one error either way. Any other
                // unavailability reason means nothing is configured.
                ModelPreflight.Failed(AIError.PersonalRouteNotEligible(RouteDenial.NOT_SIGNED_IN))
            } else {
                ModelPreflight.NotConfigured
            }
    }

    private suspend fun managed(): ModelPreflight {
        val first = readManaged(managedRoute)
        // Without a fresh reader, the first verdict stands whatever it is.
        val refresh = freshManagedRoute ?: return first.verdict
        // A second read happens only when the catalog was reused and the verdict was not Eligible.
        // For example, reused and Ineligible leads to a reread through refresh, while reused and
        // Eligible, or not reused, returns at once.
        if (!first.reused || first.verdict is ModelPreflight.Eligible) return first.verdict
        return readManaged(refresh).verdict
    }

    /**
     * Read the route, verify it, and remember whether the verdict came from a
     * reused catalog.
     */
    private suspend fun readManaged(read: suspend () -> ManagedRoute?): Managed =
        try {
            val route = read()
            if (route == null) {
                Managed(ModelPreflight.NotConfigured)
            } else {
                Managed(
                    verdict(
                        eligibility = ModelEligibility.managed(
                            route.catalog,
                            route.relayUrl,
                            route.policy,
                        ),
                        planner = ModelEligibility.managedPlanner(
                            route.catalog,
                            route.relayUrl,
                            route.policy,
                        ),
                        servedFromCache = route.catalogReused,
                    ),
                    route.catalogReused,
                )
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so that the broad Exception catch below cannot turn a
            // cancelled coroutine into a network failure.
            throw ex
        } catch (ex: SyncException) {
            val error = when (ex.code) {
                SyncErrorCode.ACCOUNT_SIGNED_OUT ->
                    AIError.PersonalRouteNotEligible(RouteDenial.NOT_SIGNED_IN)
                else -> AIError.NetworkUnavailable
            }
            // Failed verdicts keep reused as false, so managed never retries after an error.
            Managed(ModelPreflight.Failed(error))
        } catch (e: Exception) {
            Managed(ModelPreflight.Failed(AIError.NetworkUnavailable))
        }

    /**
     * The planner binding and the cache flag are kept only on Eligible; an Ineligible verdict
     * carries just the reason.
     */
    private fun verdict(
        eligibility: Eligibility,
        planner: ModelBinding? = null,
        servedFromCache: Boolean = false,
    ): ModelPreflight = when (eligibility) {
        is Eligibility.Eligible -> ModelPreflight.Eligible(eligibility.binding, planner, servedFromCache)
        is Eligibility.Ineligible -> ModelPreflight.Ineligible(eligibility.reason)
    }

    /**
     * Pairs a verdict with whether its catalog was reused; the flag defaults to false for
     * not-configured and failed reads.
     */
    private class Managed(
        val verdict: ModelPreflight,
        val reused: Boolean = false,
    )
}
