package com.dordatro.desktop.core.agent

/**
 * Mutable holder for the current run's [RequestMode], so the mode can be upgraded mid-run.
 */
class RequestModeState(initial: RequestModeDecision) {
    var decision: RequestModeDecision = initial
        private set

    /** Set at most once, by a successful [upgradeToDeep]. */
    var upgraded: Boolean = false
        private set

    /** Whether any evidence/action has started for this run — checked by [upgradeToDeep]. */
    var evidenceStarted: Boolean = false
        private set

    val mode: RequestMode get() = decision.mode

    fun markEvidenceStarted() {
        evidenceStarted = true
    }

    /**
     * Upgrades the run to DEEP_SOURCE. It refuses (never throws) when the run is already
     * DEEP_SOURCE or when any evidence/action has started.
     */
    fun upgradeToDeep(reason: String): UpgradeResult {
        // ALREADY_DEEP is checked first, so a deep run that has started evidence reports
        // ALREADY_DEEP.
        val refusal = when {
            decision.mode == RequestMode.DEEP_SOURCE -> UpgradeRefusal.ALREADY_DEEP
            evidenceStarted -> UpgradeRefusal.EVIDENCE_STARTED
            else -> null
        }
        if (refusal != null) return UpgradeResult.Refused(refusal)
        val previous = decision.mode
        // The original rules version is kept, and the source becomes "upgrade:" plus the reason.
        decision = RequestModeDecision(
            mode = RequestMode.DEEP_SOURCE,
            rulesVersion = decision.rulesVersion,
            matchedRule = "upgrade:$reason",
        )
        // Any later call is refused as ALREADY_DEEP, which keeps this to one upgrade.
        upgraded = true
        return UpgradeResult.Upgraded(from = previous)
    }
}
