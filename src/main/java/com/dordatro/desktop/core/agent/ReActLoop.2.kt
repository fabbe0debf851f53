package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.settings.RunProfileConfig

class ReActLoop(private val deps: LoopDependencies) {

    /**
     * Re-read on every access, so this always reflects the budget's current profile.
     */
    private val limits: RunProfileConfig get() = deps.budget.profile.limits

    /**
     * maxCallsPerTurn is read once when the loop is built, so later profile changes do not reach
     * the validator.
     */
    private val validator = BatchValidator(
        snapshot = deps.snapshot,
        maxCallsPerTurn = limits.maxCallsPerTurn,
        egress = deps.egress?.let { e -> { tool, arguments -> validatorLambda(e, tool, arguments) } },
        clampCounts = deps.clampCounts,
    )
    /**
     * Passing a lambda makes the guards read the current profile limits on every check, unlike the
     * validator.
     */
    private val guards = CallGuards { deps.budget.profile.limits }
    private val transcript = ArrayList<AgentMessage>()
    private val undelivered = ArrayList<ObservationEnvelope>()
    private val records = LinkedHashMap<String, ObservationRecord>()
    private var trimHistory = false
    private val usedTools = LinkedHashSet<ToolId>()
    private val queued = ArrayDeque<TurnKind>()
    private var ordinal = 0
    private var forceFinish = false
    private var forcedBy: RunBound? = null
    private var nudged = false
    private var searchOnlyTurns = 0
    /**
     * A copy of the seed labels, so marking labels as shown never changes deps.seedLabels.
     */
    private val shownLabels = HashSet(deps.seedLabels)
    private var seedLightened = false
    private var newPassagesLastBatch: Int? = null
    private val shownFacts = HashSet<String>()
    private val shownOutcomes = HashSet<String>()
    private var noNewEvidenceTurns = 0
    private var mapTool: ToolDescriptor? = null
    private var turnTimings: StepTimings? = null
    private var turnKind: TurnKind? = null
    private var repeatFinishing = false

    /**
     * Returns a copy, so callers never see later turns appended.
     */
    val messages: List<AgentMessage> get() = transcript.toList()

    val turns: Int get() = ordinal

    private fun finishNext(reason: String, bound: RunBound? = null) {
        // The hook fires only on the first forcing, and only when finish reasons are enabled.
        if (!forceFinish && deps.finishReasons) {
            deps.hooks.finishForced(reason, ordinal)
        }
        forceFinish = true
        // Only the first bound that forces a finish is kept; later bounds do not overwrite it.
        if (bound != null) forcedBy = forcedBy ?: bound
    }

    // Runs turns until one submits a finish; each turn's timings are recorded even when the turn throws.
    suspend fun run(): FinishSubmitted {
        while (true) {
            val timings = deps.timings?.child()
            turnTimings = timings
            turnKind = null
            val started = timings?.now()
            try {
                val submitted = loopPass()
                if (submitted != null) return submitted
            } finally {
                // Timing is recorded only when deps.timings exists; in the finally block it still
                // runs when loopPass throws.
                if (timings != null && started != null) {
                    deps.timings?.addAll(timings)
                    deps.timings?.detail(TURNS_DETAIL, 1L)
                    // Integer division truncates, e.g. 2_900_000 ns gives 2 ms.
                    val wallMs = (timings.now() - started) / NANOS_PER_MILLI
                    // turnKind stays null if the turn failed before its kind was set.
                    deps.hooks.turnTimed(ordinal, turnKind, timings, wallMs)
                }
                turnTimings = null
            }
        }
    }

    companion object {
        const val ALREADY_ATTEMPTED = "ALREADY_ATTEMPTED"
        const val NOTE_REPEAT = "identical call already made in this run; change the call or finish"
        const val NOTE_REPEAT_FINISH =
            "identical call already made in this run; the next turn is the finish: answer from the evidence you have"
        const val DOMAIN_CALL_BUDGET_EXHAUSTED = "DOMAIN_CALL_BUDGET_EXHAUSTED"
        const val REASON_SEARCH_STREAK = "SEARCH_STREAK"
        const val REASON_EVIDENCE_STALLED = "EVIDENCE_STALLED"
        const val REASON_REPEATED_CALL = "REPEATED_CALL"
        const val REASON_OUTPUT_TRUNCATED = "OUTPUT_TRUNCATED"
        const val OBSERVATION_BUDGET_EXHAUSTED = "OBSERVATION_BUDGET_EXHAUSTED"
        const val ALREADY_SHOWN = "alreadyShown"
        const val NUDGE_TOOLS =
            "Protocol: call one or more tools, or call agent.finish_answer. Plain text is not an answer."
        const val NUDGE_FINISH = "Protocol: call agent.finish_answer now."
        const val NUDGE_MAP = "Protocol: call agent.map_supports now."
        private const val UNKNOWN_HANDLE = "UNKNOWN_HANDLE"
        private const val READ_TOOL = "knowledge.read_source"
        /**
         * Anchored match: "src_12" and "S3" are accepted, but "src_1234567" (seven digits) is
         * rejected.
         */
        private val MINTED_HANDLE = Regex("^(?:src_\\d{1,6}|u_\\d{1,6}|S\\d{1,4}|h[0-9a-z_]{1,12})$")
        const val STEP_COMPACT = "compact"
        const val STEP_ASSEMBLE = "assemble"
        const val STEP_ESTIMATE = "estimate"
        const val STEP_ADMIT = "admit"
        const val STEP_TURN_HOOKS = "turnHooks"
        const val STEP_PROVIDER_OTHER = "providerOther"
        const val STEP_SETTLE = "settle"
        const val STEP_VALIDATE = "validate"
        const val STEP_TOOLS = "tools"
        const val TURNS_DETAIL = "loopTurns"
        private const val RETRY_MILLIS = 500L
        private const val DEFAULT_RETRY_SECONDS = 2L
        private const val MILLIS_PER_SECOND = 1000L
        private const val NANOS_PER_MILLI = 1_000_000L
        const val LIMITED = "limited"
    }
}
