/*
 * Defines the numeric limits an agent run profile must stay within, two ready-made presets, and
 * the checks that tie those limits together. The data class is serializable, so a profile can be
 * stored and loaded as settings. The companion holds unit sizes, the worst-path multipliers behind
 * the finalization reserve, and the presets. The worst-path methods derive output tokens and model
 * turns from the profile's own finish, verifier, support-map and decision limits, and validate
 * compares those totals with maxOutputTokens and maxModelTurns. validate returns each broken rule
 * as a ConfigError, so an empty list means the profile is consistent.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Limits for one agent run profile.
 */
@Serializable
data class RunProfileConfig(
    // Control structure and stopping behaviour.
    val maxModelTurns: Int,
    val maxDomainToolCalls: Int,
    val maxCallsPerTurn: Int,
    val maxRepeatedIdenticalCalls: Int,
    val maxConsecutiveFailedCalls: Int,
    val maxConsecutiveNoProgressCalls: Int,
    val maxNoNewEvidenceTurns: Int,
    val maxWallClockSeconds: Int,
    val wallClockReservePercent: Int = WALL_CLOCK_RESERVE_PERCENT_DEFAULT,
    val maxToolDurationSeconds: Int,
    // Tool output and context size.
    val maxObservationBytes: Int,
    val maxSearchObservationBytes: Int,
    val maxAggregateObservationBytes: Long,
    val maxActiveObservationContextBytes: Int,
    // Quantity and durable state.
    val maxExactLedgerBytes: Long,
    val maxRunStateBytes: Long,
    val maxCoverageUnits: Int,
    val maxCriticalCandidates: Int,
    val maxProductAuthorityItems: Int,
    val maxRunAuthorityItems: Int,
    // Model budget and working memory.
    val maxWorkingFindings: Int,
    val maxWorkingFindingsBytes: Int,
    val maxActiveFindingsBytes: Int,
    val maxInputTokens: Int,
    val maxOutputTokens: Int,
    val maxFinalAnswerTokens: Int,
    val maxFinalAnswerBytes: Int,
    val maxFinishResponseTokens: Int,
    val maxVerifierInputBytes: Int,
    val maxVerifierResponseTokens: Int,
    val maxDecisionResponseTokens: Int,
    val maxAnswerUnits: Int,
    val maxMappedClaims: Int,
    val maxVerificationObligations: Int,
    val maxVerifierExcerptBytes: Int,
    /** Answer units plus verification obligations; the batches must hold one item more. */
    val maxVerificationItems: Int,
    val maxVerificationItemsPerBatch: Int,
    val maxVerificationBatches: Int,
) {
    companion object {
        /**
         * KIB is an Int, so the Long byte fields need an explicit conversion, as in 192 *
         * KIB.toLong().
         */
        const val KIB: Int = 1_024
        /**
         * MIB is a Long, so products such as 8 * MIB are already Long and fit the Long byte fields
         * directly.
         */
        const val MIB: Long = 1_048_576L
        // Upper bound for a single observation.
        const val RELAY_TOOL_MESSAGE_BYTES: Int = 24 * KIB
        /**
         * Private counts that scale the worst-path reserve: two review passes, and three finish
         * responses, which is one more than the passes.
         */
        private const val REVIEW_PASSES_ON_WORST_PATH = 2
        const val VERIFIER_REASKS_PER_PASS = 1
        private const val FINISH_RESPONSES_ON_WORST_PATH = REVIEW_PASSES_ON_WORST_PATH + 1
        /** Answer units per support-map group. */
        const val SUPPORT_MAP_GROUP_UNITS = 128
        /** Per-group response reservation, capped by maxFinishResponseTokens. */
        const val SUPPORT_MAP_RESPONSE_TOKENS = 4 * KIB
        /**
         * Ceiling division: 320 units give (320 + 127) / 128 = 3 groups, 128 give 1, 129 give 2,
         * and 0 give 0.
         */
        fun supportMapGroupsFor(units: Int): Int =
            (units + SUPPORT_MAP_GROUP_UNITS - 1) / SUPPORT_MAP_GROUP_UNITS
        /**
         * Eight support-map turns are counted on the worst path, both as turns and as response
         * tokens. That equals REVIEW_PASSES_ON_WORST_PATH times SUPPORT_MAP_TURNS_PER_FINISH.
         */
        private const val SUPPORT_MAP_TURNS_ON_WORST_PATH = 2 * 4
        /**
         * validate requires groups + 1 to be at most this, so maxAnswerUnits can yield at most 3
         * groups, that is at most 384 units.
         */
        const val SUPPORT_MAP_TURNS_PER_FINISH = 4
        /**
         * Passes validate: worst-path output is 18,432 + 28,672 + 32,768 + 1,024 = 80,896 tokens,
         * within 85,344; worst-path turns are 26, within 30; batches hold 64 × 6 = 384 items, at
         * least 345.
         */
        val STANDARD = RunProfileConfig(
            maxModelTurns = 30,
            maxDomainToolCalls = 16,
            maxCallsPerTurn = 4,
            maxRepeatedIdenticalCalls = 2,
            maxConsecutiveFailedCalls = 3,
            maxConsecutiveNoProgressCalls = 3,
            maxNoNewEvidenceTurns = 2,
            maxWallClockSeconds = 180,
            maxToolDurationSeconds = 30,
            maxObservationBytes = 12 * KIB,
            maxSearchObservationBytes = 6 * KIB,
            maxAggregateObservationBytes = 192 * KIB.toLong(),
            maxActiveObservationContextBytes = 48 * KIB,
            maxExactLedgerBytes = 8 * MIB,
            maxRunStateBytes = 8 * MIB,
            maxCoverageUnits = 100_000,
            maxCriticalCandidates = 10_000,
            maxProductAuthorityItems = 64,
            maxRunAuthorityItems = 64,
            maxWorkingFindings = 128,
            maxWorkingFindingsBytes = 64 * KIB,
            maxActiveFindingsBytes = 12 * KIB,
            maxInputTokens = 256_000,
            maxOutputTokens = 85_344,
            maxFinalAnswerTokens = 2_048,
            maxFinalAnswerBytes = 12 * KIB,
            maxFinishResponseTokens = 6 * KIB,
            maxVerifierInputBytes = 40 * KIB,
            maxVerifierResponseTokens = 2_048,
            maxDecisionResponseTokens = 1_024,
            maxAnswerUnits = 320,
            maxMappedClaims = 320,
            maxVerificationObligations = 24,
            maxVerifierExcerptBytes = 8 * KIB,
            maxVerificationItems = 320 + 24,
            maxVerificationItemsPerBatch = 64,
            maxVerificationBatches = 6,
        )

        /**
         * Passes validate: worst-path output is 36,864 + 32,768 + 32,768 + 1,536 = 103,936 tokens,
         * within 123,776; turns are 3 + 16 + 8 + 1 = 28, within 34; batches hold 64 × 7 = 448
         * items, at least 385.
         */
        val DEEP_SOURCE = RunProfileConfig(
            maxModelTurns = 34,
            maxDomainToolCalls = 40,
            maxCallsPerTurn = 4,
            maxRepeatedIdenticalCalls = 2,
            maxConsecutiveFailedCalls = 4,
            maxConsecutiveNoProgressCalls = 4,
            maxNoNewEvidenceTurns = 3,
            maxWallClockSeconds = 600,
            maxToolDurationSeconds = 60,
            maxObservationBytes = 20 * KIB,
            maxSearchObservationBytes = 12 * KIB,
            maxAggregateObservationBytes = MIB,
            maxActiveObservationContextBytes = 192 * KIB,
            maxExactLedgerBytes = 32 * MIB,
            maxRunStateBytes = 32 * MIB,
            maxCoverageUnits = 1_000_000,
            maxCriticalCandidates = 100_000,
            maxProductAuthorityItems = 128,
            maxRunAuthorityItems = 256,
            maxWorkingFindings = 512,
            maxWorkingFindingsBytes = 256 * KIB,
            maxActiveFindingsBytes = 48 * KIB,
            maxInputTokens = 448_000,
            maxOutputTokens = 123_776,
            maxFinalAnswerTokens = 4 * KIB,
            maxFinalAnswerBytes = 24 * KIB,
            maxFinishResponseTokens = 12 * KIB,
            maxVerifierInputBytes = 64 * KIB,
            maxVerifierResponseTokens = 2_048,
            maxDecisionResponseTokens = 1_536,
            maxAnswerUnits = 320,
            maxMappedClaims = 320,
            maxVerificationObligations = 64,
            maxVerifierExcerptBytes = 12 * KIB,
            maxVerificationItems = 320 + 64,
            maxVerificationItemsPerBatch = 64,
            maxVerificationBatches = 7,
        )

        /**
         * The default reserve of 30 lies inside WALL_CLOCK_RESERVE_PERCENT_RANGE.
         */
        const val WALL_CLOCK_RESERVE_PERCENT_DEFAULT = 30
        val WALL_CLOCK_RESERVE_PERCENT_RANGE: IntRange = 10..50
    }

    /**
     * Sums the output tokens of three finish responses, two review passes of verifier turns, eight
     * support-map responses and one decision response. validate requires maxOutputTokens to cover
     * this total.
     */
    fun worstPathFinalizationOutputTokens(): Int =
        maxFinishResponseTokens * FINISH_RESPONSES_ON_WORST_PATH +
            maxVerifierResponseTokens * REVIEW_PASSES_ON_WORST_PATH * verifierTurnsPerPass() +
            supportMapResponseTokens() * SUPPORT_MAP_TURNS_ON_WORST_PATH +
            maxDecisionResponseTokens

    /**
     * The per-group reservation never exceeds one finish response: a profile with 2,048 finish
     * tokens reserves 2,048 per group, not 4,096.
     */
    fun supportMapResponseTokens(): Int = minOf(SUPPORT_MAP_RESPONSE_TOKENS, maxFinishResponseTokens)

    /**
     * Counts the same worst path in turns rather than tokens; the final + 1 is the decision turn
     * that is priced once in the token total.
     */
    fun worstPathFinalizationTurns(): Int =
        FINISH_RESPONSES_ON_WORST_PATH + verifierTurnsPerPass() * REVIEW_PASSES_ON_WORST_PATH +
            SUPPORT_MAP_TURNS_ON_WORST_PATH + 1

    /**
     * One turn per verification batch plus one more, so 6 batches give 7 turns per pass.
     */
    fun verifierTurnsPerPass(): Int = maxVerificationBatches + 1

    /**
     * Each failing group appends its error, in a fixed order; a profile can produce several
     * errors, and the observation error can appear twice.
     */
    fun validate(): List<ConfigError> = buildList {
        // wallClockReservePercent is not part of this list.
        val positive = listOf(
            maxModelTurns, maxDomainToolCalls, maxCallsPerTurn, maxRepeatedIdenticalCalls,
            maxConsecutiveFailedCalls, maxConsecutiveNoProgressCalls, maxNoNewEvidenceTurns,
            maxWallClockSeconds,
            maxToolDurationSeconds, maxObservationBytes, maxSearchObservationBytes,
            maxActiveObservationContextBytes,
            maxCoverageUnits, maxCriticalCandidates, maxProductAuthorityItems,
            maxRunAuthorityItems,
            maxWorkingFindings, maxWorkingFindingsBytes, maxActiveFindingsBytes,
            maxInputTokens, maxOutputTokens, maxFinalAnswerTokens, maxFinalAnswerBytes,
            maxFinishResponseTokens, maxVerifierInputBytes, maxVerifierResponseTokens,
            maxDecisionResponseTokens, maxAnswerUnits, maxMappedClaims,
            maxVerificationObligations, maxVerifierExcerptBytes, maxVerificationItems,
            maxVerificationItemsPerBatch, maxVerificationBatches,
        )
        val positiveLong = listOf(
            maxAggregateObservationBytes,
            maxExactLedgerBytes, maxRunStateBytes,
        )
        // Any number of non-positive limits add only one AgentProfileLimitInvalid.
        if (positive.any { it < 1 } || positiveLong.any { it < 1L }) {
            add(ConfigError.AgentProfileLimitInvalid)
        }
        // The batch capacity is multiplied in Long so large batch settings cannot wrap around.
        // Capacity must exceed the item count by one: 64 × 6 = 384 covers 320 + 24 + 1 = 345.
        if (maxMappedClaims > maxAnswerUnits ||
            maxVerificationItems != maxAnswerUnits + maxVerificationObligations ||
            maxVerificationItemsPerBatch.toLong() * maxVerificationBatches < maxVerificationItems + 1
        ) {
            add(ConfigError.AgentProfileClaimBoundInvalid)
        }
        // Checks that the output and turn budgets cover the worst finalization path, that a final
        // answer fits in one finish response, and that support-map groups plus one fit in four
        // turns.
        if (maxOutputTokens < worstPathFinalizationOutputTokens() ||
            maxFinalAnswerTokens > maxFinishResponseTokens ||
            maxModelTurns < worstPathFinalizationTurns() ||
            SUPPORT_MAP_TURNS_PER_FINISH < supportMapGroupsFor(maxAnswerUnits) + 1
        ) {
            add(ConfigError.AgentProfileOutputReserveInvalid)
        }
        // Observation sizes must nest: one observation fits in the active context, the active
        // context fits in the aggregate, and one observation fits in a relay tool message of 24
        // KiB.
        if (maxObservationBytes > maxActiveObservationContextBytes ||
            maxActiveObservationContextBytes > maxAggregateObservationBytes ||
            maxActiveFindingsBytes > maxWorkingFindingsBytes ||
            maxObservationBytes > RELAY_TOOL_MESSAGE_BYTES
        ) {
            add(ConfigError.AgentProfileObservationBoundInvalid)
        }
        // A separate check, so a profile that breaks both this and an earlier observation rule
        // gets AgentProfileObservationBoundInvalid twice.
        if (maxSearchObservationBytes > maxObservationBytes) {
            add(ConfigError.AgentProfileObservationBoundInvalid)
        }
    }
}
