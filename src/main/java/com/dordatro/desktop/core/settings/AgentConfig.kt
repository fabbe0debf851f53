/*
 * Collects the agent settings into one serializable value and checks them, with compiles() as a
 * shared regex test. Every section has a default, and validate() walks the sections in declaration
 * order. It appends the lists returned by sections that validate themselves, and adds one
 * ConfigError for each field bound checked inline here.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/** True when [pattern] is not blank and compiles as a regular expression. */
internal fun compiles(pattern: String): Boolean {
    // A blank or empty pattern returns false before any compile is tried, so "  " is rejected.
    val candidate = pattern.takeIf(String::isNotBlank) ?: return false
    // runCatching turns the exception thrown by Regex for bad syntax into false, so "(" yields
    // false instead of throwing.
    return runCatching { Regex(candidate) }.isSuccess
}

/**
 * Agent settings. Thresholds are constrained in [validate].
 */
@Serializable
data class AgentConfig(
    val profiles: AgentProfilesConfig = AgentProfilesConfig(),
    val scope: AgentScopeConfig = AgentScopeConfig(),
    val concurrency: AgentConcurrencyConfig = AgentConcurrencyConfig(),
    val eligibility: AgentEligibilityConfig = AgentEligibilityConfig(),
    val request: AgentRequestConfig = AgentRequestConfig(),
    val requestMode: RequestModeConfig = RequestModeConfig(),
    val context: AgentContextConfig = AgentContextConfig(),
    val exposure: AgentExposureConfig = AgentExposureConfig(),
    val summary: AgentSummaryConfig = AgentSummaryConfig(),
    val selfKnowledge: SelfKnowledgeConfig = SelfKnowledgeConfig(),
    val help: HelpConfig = HelpConfig(),
    val diagnostics: AgentDiagnosticsConfig = AgentDiagnosticsConfig(),
    val turnPlanner: TurnPlannerConfig = TurnPlannerConfig(),
    /** Agent speed settings. */
    val speed: AgentSpeedConfig = AgentSpeedConfig(),
) {
    /** Every invalid field as a [ConfigError], never first-failure-only. */
    fun validate(): List<ConfigError> = buildList {
        addAll(profiles.validate())
        if (scope.maxManifestEntries < 1) add(ConfigError.AgentScopeBoundInvalid)
        addAll(concurrency.validate())
        if (eligibility.ownKeyAttestationTtlDays < 1) add(ConfigError.AgentEligibilityTtlInvalid)
        if (eligibility.probeMaxOutputTokens < 1) add(ConfigError.AgentProbeOutputTokensInvalid)
        if (request.priorContextBytes < 1) add(ConfigError.AgentRequestBoundInvalid)
        addAll(requestMode.validate())
        addAll(context.validate())
        // The bound is inclusive: 32_768 passes, while 0 or 32_769 adds the error.
        if (exposure.v1SchemaBytes !in 1..32_768) add(ConfigError.AgentExposureBoundInvalid)
        // Both summary fields share one error, so either value below 1 adds a single
        // AgentSummaryBoundInvalid.
        if (summary.fullReadTokens < 1 || summary.maxTargetedUnits < 1) {
            add(ConfigError.AgentSummaryBoundInvalid)
        }
        addAll(selfKnowledge.validate())
        // help reports only true or false, so any failure maps to the one locale error.
        if (!help.isValid()) add(ConfigError.AgentHelpLocaleInvalid)
        if (diagnostics.maxEventsPerRun < 1) add(ConfigError.AgentDiagnosticsBoundInvalid)
        addAll(turnPlanner.validate())
    }
}
