/*
 * Gathers every input of one agent engine run into a single immutable bundle, with no methods and
 * no state of its own. Most inputs are functions rather than values, many of them suspending. They
 * take the current ChatExecutionRequest, RunToolState, manifest or model binding and return data
 * on each call, so the engine asks for fresh results rather than reading a stored snapshot. The
 * defaults of the optional inputs differ by kind: lookups return null, empty lists or maps, or
 * PlannerScopeFacts.EMPTY, labelsAllowed returns false, spanReadabilityCheck returns true, and
 * speed is AgentSpeedConfig.OFF. The companion object holds string keys for diagnostic steps and
 * the default prompt version.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.ledger.ProductAuthorityVersions
import com.dordatro.desktop.core.agent.plan.PlannerScopeFacts
import com.dordatro.desktop.core.agent.plan.PriorEvidence
import com.dordatro.desktop.core.agent.plan.TurnPlanner
import com.dordatro.desktop.core.agent.prompt.RunPromptPorts
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeTools
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.chat.ChatExecutionRequest
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.product.ProductFactFinalizer
import com.dordatro.desktop.core.product.RuntimeFactInputs
import com.dordatro.desktop.core.product.RuntimeFactsProvider
import com.dordatro.desktop.core.search.evidence.EvidencePack
import com.dordatro.desktop.core.search.intent.ReferenceResolver
import com.dordatro.desktop.core.search.intent.ScopedDocument
import com.dordatro.desktop.core.search.unit.LocatorQuery
import com.dordatro.desktop.core.settings.AgentConfig
import com.dordatro.desktop.core.settings.AgentSpeedConfig
import java.time.Clock

/**
 * Every collaborator the ReAct engine needs, gathered into one value.
 *
 * Optional collaborators default to inert fallbacks: absent components are `null`,
 * lookups return empty results, and the speed flags are off.
 */
class ReActEngineDependencies(
    val workspaceId: WorkspaceId,
    val config: AgentConfig,
    val provider: AgentModelProvider,
    val preflight: suspend (ChatExecutionRequest) -> ModelPreflight,
    val candidates: suspend (SourceManifest) -> List<ScopedDocument>,
    val resolver: ReferenceResolver,
    val tools: (RunToolState) -> List<ToolDescriptor>,
    val facts: RuntimeFactsProvider,
    val runtimeInputs: suspend (RunToolContext) -> RuntimeFactInputs,
    val productDataAuthorityVersion: ProductAuthorityVersions,
    val productFacts: ProductFactFinalizer,
    val finalizer: FinishFinalizer,
    val pseudonymizer: suspend (ChatExecutionRequest) -> TextPseudonymizer?,
    val leafPermits: LeafPermits,
    /** Redaction preflight; a `null` result means no error. */
    val redactionUnavailable: suspend (ChatExecutionRequest) -> AIError? = { null },
    /** Run epoch sampler. */
    val lifecycleEpoch: () -> Long,
    val clock: Clock,
    val diagnostics: AgentDiagnosticsFactory,
    /** Clarification choices made in earlier turns. */
    val priorChoiceSet: suspend (ChatExecutionRequest) -> List<ClarificationChoice> = { emptyList() },
    val summaries: SummaryLadder? = null,
    val evidence: PriorEvidence? = null,
    val planner: TurnPlanner? = null,
    /** Model provider used by the planner; `null` when none is wired. */
    val plannerProvider: AgentModelProvider? = null,
    val digestScope: suspend (ChatExecutionRequest, List<DocumentVersionId>) -> PlannerScopeFacts =
        { _, _ -> PlannerScopeFacts.EMPTY },
    val literals: (String) -> List<String> = { emptyList() },
    val directedSearch: (RunToolState) -> DirectedSearch? = { null },
    val mixedRetrieval: suspend (BrainScope, String) -> EvidencePack? = { _, _ -> null },
    val labelsAllowed: suspend (ModelBinding) -> Boolean = { false },
    val spanReadabilityCheck: suspend (SourceManifestEntry, LocatorQuery) -> Boolean = { _, _ -> true },
    val temporalContext: (() -> RuntimeTemporal)? = null,
    val speed: AgentSpeedConfig = AgentSpeedConfig.OFF,
    val retrievalCards: DocumentCardSource? = null,
    val wholeReader: (RunToolState) -> KnowledgeTools.WholeReader? = { null },
    /** Resolves titles for the given document versions. */
    val titlesOf: suspend (List<DocumentVersionId>) -> Map<DocumentVersionId, String> = { emptyMap() },
    val promptVersion: Int = PROMPT_VERSION,
    val prompts: RunPromptPorts? = null,
) {
    // All members are const vals, so the compiler inlines their values at each use site. Code in
    // another module sees a changed value only after it is recompiled. PROMPT_VERSION is the value
    // promptVersion takes when a caller omits it.
    companion object {
        // Diagnostic step and detail keys.
        const val STEP_LOOP_SETUP = "loopSetup"
        /**
         * Each key's value is its constant name without the STEP_ or DETAIL_ prefix, written in
         * lower camel case. For example, STEP_LOOP_SETUP becomes "loopSetup".
         */
        const val STEP_RUNTIME = "runtime"
        const val STEP_FINALIZE = "finalize"

        /**
         * "runSetup" and "loopSetup" are separate strings, so the two setup steps are recorded
         * under different keys.
         */
        const val STEP_RUN_SETUP = "runSetup"

        const val STEP_RUN_END = "runEnd"
        /**
         * This key differs from "preflight" below, so the redaction preflight and the general
         * preflight stay apart in diagnostics.
         */
        const val STEP_REDACTION_PREFLIGHT = "redactionPreflight"

        const val STEP_EXACT_FACT = "exactFact"
        /**
         * This is the only DETAIL_ key in the set; the other fourteen constants are step keys.
         */
        const val DETAIL_CATALOG_REUSED = "catalogReused"

        const val STEP_PREFLIGHT = "preflight"
        /**
         * The value is a single lowercase word, following the same naming rule as the multi-word
         * keys.
         */
        const val STEP_SEED = "seed"
        const val STEP_FACTS = "facts"

        const val STEP_PLANNER = "planner"

        /**
         * The value "egressSetup" follows the prefix-stripping rule and should not be mistaken for
         * "runSetup" or "loopSetup".
         */
        const val STEP_EGRESS_SETUP = "egressSetup"

        const val STEP_DOCUMENTS = "documents"

        /**
         * This is the last step key, and PROMPT_VERSION follows it in the companion object.
         */
        const val STEP_RESOLVE = "resolve"

        // Default value of promptVersion.
        const val PROMPT_VERSION = 11
    }
}
