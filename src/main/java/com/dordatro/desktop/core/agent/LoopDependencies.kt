package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.ledger.ProgressNotes
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolExposure
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.chat.LeafKind
import com.dordatro.desktop.core.logging.StepTimings
import kotlinx.coroutines.delay
import java.util.UUID

/** Everything the agent loop needs, bundled into one value. */
@Suppress("LongParameterList")
internal class LoopDependencies(
    val provider: AgentModelProvider,
    val snapshot: ToolSnapshot,
    val exposure: ToolExposure,
    val context: RunToolContext,
    val budget: RunBudget,
    val requestFactory: TurnRequestFactory,
    /** The user's typed request. */
    val requestText: String,
    /**
     * Concurrency limits for a wave's leaf calls. **Unbounded** by default.
     */
    val permits: LeafPermits = LeafPermits.UNBOUNDED,
    val hooks: LoopHooks = LoopHooks.NONE,
    // Within-run compaction; null (the default) disables it.
    val compactor: Compactor? = null,
    // Egress disclosure boundary; null (the default) turns it off.
    val egress: AgentEgress? = null,
    // Per-turn conservative token estimate.
    val estimator: (AgentModelRequest) -> Long = ConservativeTokenEstimator::estimate,
    val sleep: suspend (Long) -> Unit = { delay(it) },
    val idempotencyKeys: () -> String = { UUID.randomUUID().toString() },
    val leafKindOf: (ToolId) -> LeafKind = { defaultLeafKind(it.value) },
    // Monotonic clock for the step timings.
    val nanoTime: () -> Long = { System.nanoTime() },
    // Tools withheld from the model this run.
    val hiddenTools: () -> Set<ToolId> = { emptySet() },
    /** The committed steps' labels at run start. Empty by default. */
    val seedLabels: Set<String> = emptySet(),
    // Step-timer sink fed per-step entry timings; null by default.
    val timings: StepTimings? = null,
    // Finish the run once a step repeats the previous step's tool set. Default off.
    val finishOnRepeatedCall: Boolean = false,
    // Honour an optional `count` on a light-searched step. Default off.
    val clampCounts: Boolean = false,
    // The light step's focused-search turn override, or null for the default.
    val focusedSearchTurns: () -> Int? = { null },
    // Tailored hints for null-result steps. Default off.
    val finishReasons: Boolean = false,
    // Enable the step handle pool. Default off.
    val handleKinds: Boolean = false,
    // The read-open-document byte bound override, or null for the default.
    val readBoundBytes: () -> Int? = { null },
    // Per-step progress notes instead of the one-result timeline. Default off.
    val cacheSteps: Boolean = false,
    // Run a light step as a fixed mini-loop. Default off.
    val lightSteps: () -> Boolean = { false },
    // The run's progress notes.
    val notes: ProgressNotes? = null,
    // Run-start withdrawal of bare-snapshot identity paths.
    val withdraw: (Collection<String>) -> Unit = {},
    // Run-start batched seeding of bare lister paths as listings.
    val lightSeed: (Set<String>) -> List<String> = { emptyList() },
    // Hit text seeds convention cards. Default on.
    val lightHitText: Boolean = true,
)
