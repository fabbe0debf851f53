package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Settings-owned configuration for the pre-send turn planner: one
 * validated root carrying the enabled scheduling classes, the elected
 * planner model and its route, and the schema/prompt contract versions.
 *
 * [validate] refuses an unbounded configuration, such as a call with no
 * timeout or no output cap, a duplicated class set, or an unsupported
 * schema. In [TurnPlannerMode.ACTIVE] it also refuses a missing model
 * decision and an unqualified route.
 *
 * @property mode active/shadow/off.
 * @property enabledClasses the scheduling classes the planner may
 *   plan under. Defaults to all of them; a user may narrow it.
 * @property modelDecision the elected planner-slot model id. Defaults
 *   to [MODEL_DECISION].
 * @property model the explicit own-key / DordatroAI route.
 * @property schemaVersion the plan-schema contract version.
 *   [SUPPORTED_SCHEMA_VERSION] today; validate refuses any other value
 *   so an unknown schema never runs.
 * @property promptVersion the planner prompt version.
 * @property timeoutMs the planner call's hard wall-clock bound.
 * @property maxOutputTokens the planner call's output-token cap.
 * @property digest the bounded digest contract.
 * @property maxSeedQueries the planner's output bound on speculative
 *   seed queries.
 * @property reuseHidesSearch whether reuse may hide search; default
 *   false.
 * @property speculativeSeed gates the whole speculative-seed branch.
 * @property fallback the on-failure policy.
 * @property breaker the consecutive-failure breaker.
 */
@Serializable
data class TurnPlannerConfig(
    val mode: TurnPlannerMode = TurnPlannerMode.ACTIVE,
    val enabledClasses: List<PlannedTurnClass> = PlannedTurnClass.entries.toList(),
    val modelDecision: String? = MODEL_DECISION,
    val model: PlannerModelConfig = PlannerModelConfig(),
    val schemaVersion: Int = SUPPORTED_SCHEMA_VERSION,
    val promptVersion: Int = 1,
    // Planner hard timeout and output cap.
    val timeoutMs: Long = 5_000L,
    val maxOutputTokens: Int = 300,
    val digest: PlannerDigestConfig = PlannerDigestConfig(),
    val maxSeedQueries: Int = 2,
    // Digest-shrink flags, both off by default.
    val reuseHidesSearch: Boolean = false,
    val speculativeSeed: Boolean = false,
    val fallback: PlannerFallbackConfig = PlannerFallbackConfig(),
    val breaker: PlannerBreakerConfig = PlannerBreakerConfig(),
) {
    /**
     * Returns an empty list when valid. Errors accumulate rather than stopping at the first, in
     * the order bound, undecided model, unqualified route, so up to three come back.
     */
    fun validate(): List<ConfigError> = buildList {
        // Every bound folds into this one flag, so any single failure yields one
        // AgentTurnPlannerBoundInvalid that does not say which bound failed. For example, a
        // timeoutMs of 0 or 60_001 fails, while 60_000 passes.
        val bounded =
            timeoutMs in 1L..MAX_TIMEOUT_MS &&
                maxOutputTokens >= 1 &&
                schemaVersion == SUPPORTED_SCHEMA_VERSION &&
                promptVersion >= 1 &&
                maxSeedQueries >= 1 &&
                // A duplicated class grades nothing extra and smells
                // of a config that did not mean this.
                enabledClasses.toSet().size == enabledClasses.size &&
                // The planner alias is not accepted as an own-key route.
                model.ownKey != PlannerModelSource.PLANNER_ALIAS &&
                digest.isValid() &&
                breaker.isValid()
        if (!bounded) add(ConfigError.AgentTurnPlannerBoundInvalid)
        // SHADOW and OFF skip the model and route checks, so only the bound error can be reported
        // for them.
        if (mode == TurnPlannerMode.ACTIVE) {
            // Only absence of the elected model is refusable here;
            // whether the id names a usable route is not checked.
            if (modelDecision.isNullOrBlank()) {
                add(ConfigError.AgentTurnPlannerModelUndecided)
            }
            // A route qualifies only with ownKey NONE and dordatroAi other than RUN_MODEL. Failing
            // either condition, or both, adds a single error.
            if (model.ownKey != PlannerModelSource.NONE ||
                model.dordatroAi == PlannerModelSource.RUN_MODEL
            ) {
                add(ConfigError.AgentTurnPlannerRouteUnqualified)
            }
        }
    }

    companion object {
        /**
         * A stored config carrying any other value fails validate once this changes.
         */
        const val SUPPORTED_SCHEMA_VERSION: Int = 1

        /** The elected planner-slot model id. */
        const val MODEL_DECISION: String = "amazon.nova-lite-v1:0"

        /** Upper bound on a configured planner timeout (60 s). */
        const val MAX_TIMEOUT_MS: Long = 60_000L
    }
}
