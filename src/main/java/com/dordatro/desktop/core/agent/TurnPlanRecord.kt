/*
 * Holds one immutable record per planner turn, and only mode and outcome must be given because
 * every other field has a default. Nullable fields default to null, the five Int counts default to
 * zero, forceReview defaults to false, and reuse, prefetch and speculative default to NA instead
 * of null. As a data class it has value equality and copy, so a variant record can be made by
 * changing only some fields.
 */
package com.dordatro.desktop.core.agent

/**
 * Turn-planner evidence for a single turn: short string tokens, counts, token usage and timing.
 */
data class TurnPlanRecord(
    val mode: String,
    val outcome: String,
    val bypass: String? = null,
    val fallback: String? = null,
    val rejection: String? = null,
    val kind: String? = null,
    val retrieval: String? = null,
    val depth: String? = null,
    val deterministicDepth: String? = null,
    val parts: Int = 0,
    val priorTurnRefs: Int = 0,
    val sourceRefs: Int = 0,
    val locations: Int = 0,
    val unresolvedMaterial: Int = 0,
    val reuse: String = NA,
    val prefetch: String = NA,
    val speculative: String = NA,
    val upgrade: String? = null,
    val forceReview: Boolean = false,
    val circuit: String? = null,
    val digestChars: Int? = null,
    val digestOmissions: Int? = null,
    val plannerInputTokens: Long? = null,
    val plannerCachedTokens: Long? = null,
    val plannerOutputTokens: Long? = null,
    val planningMs: Long? = null,
    val schemaVersion: Int? = null,
    val promptVersion: Int? = null,
    val route: String? = null,
    val plannerModel: String? = null
) {
    /**
     * NA is a const in the companion, so it is fixed when the code is compiled and serves as the
     * constructor default; other code can name it as TurnPlanRecord.NA.
     */
    companion object {
        /** Default value for the non-null reuse/prefetch/speculative fields. */
        const val NA: String = "NA"
    }
}
