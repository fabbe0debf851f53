/*
 * Bundles the run's inputs for finalization with the state the pipeline changes while processing a
 * finish. The constructor only takes values it is handed; the review cycle is built from the same
 * budget it is given, so both draw on one limit. The remaining state starts empty for each new
 * context, so results from earlier finishes are only visible if the same instance is passed again.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.finalize.PresentationState
import com.dordatro.desktop.core.agent.finalize.ReviewCycle
import com.dordatro.desktop.core.agent.finalize.SupportMappingState
import com.dordatro.desktop.core.agent.finalize.ValidatedFinish
import com.dordatro.desktop.core.agent.ledger.ClarificationChoiceSets
import com.dordatro.desktop.core.agent.ledger.EvidenceAgenda
import com.dordatro.desktop.core.agent.ledger.EvidenceLedger
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityLedger
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityVersions
import com.dordatro.desktop.core.agent.ledger.RunAuthorityLedger
import com.dordatro.desktop.core.agent.ledger.RunIds
import com.dordatro.desktop.core.agent.ledger.WorkingFindings
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.search.intent.ScopedDocument

/**
 * Everything [FinishFinalizer.finalize] needs for one `finish`, and the run-scoped state the
 * finalization pipeline accumulates across stages.
 *
 * The inputs are passed in; the mutable accumulators live here ([review], [supportMapping],
 * [presentation], [lastValidated], [forcedBy]).
 *
 * [events] is the run-scoped suspend event sink.
 */
class FinalizationContext(
    val run: AgentRun,
    val ids: RunIds,
    val request: ResolvedCurrentRequest,
    val mode: RequestModeState,
    val manifest: SourceManifest,
    val documents: List<ScopedDocument>,
    val handles: RunHandles,
    val evidence: EvidenceLedger,
    val runAuthority: RunAuthorityLedger,
    val productAuthority: ProductAuthorityLedger,
    val agenda: EvidenceAgenda,
    val choices: ClarificationChoiceSets,
    val findings: WorkingFindings,
    val budget: RunBudget,
    val egress: AgentEgress?,
    val binding: ModelBinding,
    val provider: AgentModelProvider,
    val snapshot: ToolSnapshot,
    val productVersions: ProductAuthorityVersions,
    val epoch: () -> Long,
    val diagnostics: AgentDiagnostics? = null,
    val doubleCheck: Boolean = true,
    val presentationAllowed: Boolean = false,
    val events: suspend (ChatExecutionEvent) -> Unit,
) {
    /** Review cycle bound to this run's [budget]. */
    val review = ReviewCycle(budget)
    /**
     * Null until a stage stores a validated finish here; FinishFinalizer.acceptLastValidated
     * judges this value, so with null it has nothing to accept.
     */
    var lastValidated: ValidatedFinish? = null
    /**
     * Same RunBound type as FinishSubmitted.forcedBy; stays null unless a stage records a bound
     * here.
     */
    var forcedBy: RunBound? = null
    /**
     * A fresh instance per context, so support-mapping state is never shared between two contexts.
     */
    val supportMapping = SupportMappingState()
    /**
     * Also created per context; anything stored here lasts only as long as this context is reused.
     */
    val presentation = PresentationState()
}
