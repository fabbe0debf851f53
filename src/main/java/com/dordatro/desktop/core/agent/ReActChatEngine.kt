/*
 * Runs one chat request as a tool-calling agent and reports it as a stream of signals. run wraps
 * execute in a channel flow. execute reads the lifecycle epoch, then checks redaction and model
 * preflight, and only an eligible model gets a Run. Run holds all per-run state: it lists
 * documents, sets up egress, resolves the request, builds ledgers, tools and prompt blocks, then
 * alternates ReActLoop turns with finalizer decisions until one is accepted. Only the breaker and
 * planning are engine fields shared by every run; everything else lives and dies with one Run.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.ledger.ByteMeter
import com.dordatro.desktop.core.agent.ledger.ChoiceCandidate
import com.dordatro.desktop.core.agent.ledger.ClarificationChoiceSets
import com.dordatro.desktop.core.agent.ledger.CoverageLedger
import com.dordatro.desktop.core.agent.ledger.EvidenceAgenda
import com.dordatro.desktop.core.agent.ledger.EvidenceLedger
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityLedger
import com.dordatro.desktop.core.agent.ledger.RunAuthorityLedger
import com.dordatro.desktop.core.agent.ledger.RunIds
import com.dordatro.desktop.core.agent.ledger.WorkingFindings
import com.dordatro.desktop.core.agent.plan.DigestChoice
import com.dordatro.desktop.core.agent.plan.PlanDiagnostics
import com.dordatro.desktop.core.agent.plan.PlanOutcome
import com.dordatro.desktop.core.agent.plan.PlannedRequestBuilder
import com.dordatro.desktop.core.agent.plan.PlannedRequestInput
import com.dordatro.desktop.core.agent.plan.PlannerCircuitBreaker
import com.dordatro.desktop.core.agent.plan.PlannerModelSelector
import com.dordatro.desktop.core.agent.plan.PlannerTurn
import com.dordatro.desktop.core.agent.plan.PreflightPlannerBinding
import com.dordatro.desktop.core.agent.plan.TurnPlanning
import com.dordatro.desktop.core.agent.prompt.EngineRunPrompts
import com.dordatro.desktop.core.agent.prompt.RunPrompts
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.SnapshotEntry
import com.dordatro.desktop.core.agent.tools.ToolAvailability
import com.dordatro.desktop.core.agent.tools.ToolExposure
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeAuthority
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeRunState
import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.ai.AIUsage
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.chat.AgentRunEngine
import com.dordatro.desktop.core.chat.AgentRunOutcome
import com.dordatro.desktop.core.chat.AgentRunSignal
import com.dordatro.desktop.core.chat.CapabilityKind
import com.dordatro.desktop.core.chat.ChatExecutionError
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.chat.ChatExecutionRequest
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.product.ProductAuthority
import com.dordatro.desktop.core.search.intent.ScopedDocument
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * The tool-calling chat engine: one [run] resolves the request, seeds the evidence, drives the
 * [ReActLoop] over the run's knowledge, product and control tools, and hands every submitted
 * finish to the [FinishFinalizer] until it accepts an answer or a clarification, or the run ends
 * in a typed failure.
 */
class ReActChatEngine(private val deps: ReActEngineDependencies) : AgentRunEngine {

    /** One breaker for every run of this engine, so a failing planner stays off across turns. */
    private val breaker = PlannerCircuitBreaker(deps.config.turnPlanner.breaker, deps.clock)

    /**
     * Null when no planner is supplied; resolve then always takes the literal-message path. When
     * present, it shares the engine-wide breaker.
     */
    private val planning = deps.planner?.let { TurnPlanning(deps.config.turnPlanner, it, breaker) }

    /**
     * Progress signals are sent as execute reports them. Once execute returns, Timings and then
     * Terminal close the stream in that order. If execute throws, neither is sent.
     */
    override fun run(request: ChatExecutionRequest): Flow<AgentRunSignal> = channelFlow {
        // One StepTimings collects every measured step of this run, from preflight through
        // finalization, and is sent once at the end.
        val timings = StepTimings()
        val outcome = execute(request, timings) { event -> send(AgentRunSignal.Progress(event)) }
        send(AgentRunSignal.Timings(timings))
        send(AgentRunSignal.Terminal(outcome))
    }

    /**
     * Every gate before the Run is built returns a typed failure at once, so a rejected request
     * never lists documents, sets up egress or calls a model.
     */
    private suspend fun execute(
        request: ChatExecutionRequest,
        timings: StepTimings,
        events: suspend (ChatExecutionEvent) -> Unit,
    ): AgentRunOutcome {
        // The epoch is read once, before anything else, so the completion is checked against the
        // workspace as the run found it.
        val epoch = deps.lifecycleEpoch()
        // A non-null result here ends the run as AIFailed before preflight is even measured.
        deps.redactionUnavailable(request)?.let {
            return AgentRunOutcome.TypedFailure(ChatExecutionError.AIFailed(it))
        }
        // Preflight is timed under STEP_PREFLIGHT. Only Eligible continues: Ineligible maps to
        // ModelIneligible with its reason's name, NotConfigured maps to ModelIneligible with the
        // fixed NOT_CONFIGURED text, and Failed maps to AIFailed.
        val eligible = when (val preflight = timings.measure(ReActEngineDependencies.STEP_PREFLIGHT) { deps.preflight(request) }) {
            is ModelPreflight.Eligible -> preflight
            is ModelPreflight.Ineligible ->
                return AgentRunOutcome.TypedFailure(ChatExecutionError.ModelIneligible(preflight.reason.name))
            ModelPreflight.NotConfigured ->
                return AgentRunOutcome.TypedFailure(ChatExecutionError.ModelIneligible(NOT_CONFIGURED))
            is ModelPreflight.Failed ->
                return AgentRunOutcome.TypedFailure(ChatExecutionError.AIFailed(preflight.error))
        }
        // The detail is recorded, as 1, only when the catalog was reused, so it is absent rather
        // than zero otherwise.
        if (eligible.catalogReused) timings.detail(ReActEngineDependencies.DETAIL_CATALOG_REUSED, 1L)
        // The Run receives both the main binding and the optional planner binding that came out of
        // preflight.
        val run = Run(request, eligible.binding, eligible.planner, epoch, timings, events)
        return run.execute()
    }

    /** The state of one run, from the resolved request to its outcome. */
    private inner class Run(
        private val request: ChatExecutionRequest,
        private val binding: ModelBinding,
        private val plannerBinding: ModelBinding?,
        private val epoch: Long,
        private val timings: StepTimings,
        private val events: suspend (ChatExecutionEvent) -> Unit,
    ) {
        private val config = deps.config
        private val manifest = request.manifest
        /**
         * Ids for ledgers, findings and choice sets are all drawn from this one RunIds, so labels
         * stay unique within the run.
         */
        private val ids = RunIds(request.runId)
        /**
         * Handles are built from the manifest once, and resolve, choiceSets, findings and
         * finalization all use the same instance.
         */
        private val handles = RunHandles(manifest)
        /**
         * Run diagnostics are capped at config.diagnostics.maxEventsPerRun events.
         */
        private val diagnostics = deps.diagnostics.forRun(request.runId, config.diagnostics.maxEventsPerRun)

        /**
         * The order matters: documents, then egress, then resolve, then classification and budget.
         * Each later step uses the earlier results, and the terminal is mapped to an outcome only
         * after the body has ended.
         */
        suspend fun execute(): AgentRunOutcome {
            // Documents are listed once and reused for resolution, the runtime block, choice sets
            // and finalization.
            val documents = timings.measure(ReActEngineDependencies.STEP_DOCUMENTS) { deps.candidates(manifest) }
            // The egress is set up before the request is resolved, so the planner's digest leaves
            // the machine protected like every later turn.
            val egress = timings.measure(ReActEngineDependencies.STEP_EGRESS_SETUP) {
                // A null pseudonymizer leaves egress null. The tool context then gets
                // nameProtection false, and the context assembler gets no egress session.
                deps.pseudonymizer(request)?.let {
                    AgentEgress.forRun(request.agentScope, deps.workspaceId.value, it, request.runId, deps.speed)
                }
            }
            // Resolution runs before the request is classified, because the mode, profile and
            // budget are all derived from the resolved request.
            val resolved = timings.measure(ReActEngineDependencies.STEP_RESOLVE) { resolve(documents, egress) }
            // The classifier's decision picks the mode, the mode picks the profile, and the
            // profile's limits bound every ledger and meter built in the body.
            val decision = RequestModeClassifier(config.requestMode).classify(resolved)
            val mode = RequestModeState(decision)
            val profile = RunProfile.of(decision.mode.profile, config)
            val limits = profile.limits
            // The budget is sized for the main binding. Review may count against it only when the
            // request asked for a double check.
            val budget = RunBudget.forBinding(profile, binding, deps.clock, reviewMayApply = request.doubleCheck)
            val agentRun = AgentRun(request.runId, profile, budget.startedAt)

            // Set only inside the body, when the finalizer accepts. It is read after the body to
            // build the outcome, and a normal end with it still null becomes an internal failure.
            var accepted: AcceptedPayload? = null
            // The body builds two capped meters: stateMeter is shared by run authority, coverage
            // and findings, while ledgerMeter serves only the evidence ledger, and both report
            // RUN_STATE_BYTES when exceeded. snapshot starts empty, and the control tools read it
            // through a lambda, so once the full snapshot is assigned they see every tool,
            // including themselves. A normal end returns NeedsInput for a clarification and
            // Completed otherwise.
            val terminal = agentRun.execute(body = {
                move(agentRun, RunState.PREPARING)
                events(ChatExecutionEvent.RunStarted(profile.kind.name))
                val stateMeter = ByteMeter.capped(
                    limits.maxRunStateBytes,
                    BudgetCheck.Exceeded(RunBound.RUN_STATE_BYTES, AgentErrorCode.AGENT_RUN_STATE_LIMIT),
                )
                val ledgerMeter = ByteMeter.capped(
                    limits.maxExactLedgerBytes,
                    BudgetCheck.Exceeded(RunBound.RUN_STATE_BYTES, AgentErrorCode.AGENT_RUN_STATE_LIMIT),
                )
                val evidence = EvidenceLedger(ids, ledgerMeter)
                val runAuthority = RunAuthorityLedger(ids, limits.maxRunAuthorityItems, stateMeter)
                val coverage = CoverageLedger(limits.maxCoverageUnits, stateMeter)
                val knowledge = KnowledgeRunState(
                    handles,
                    evidence,
                    KnowledgeAuthority(runAuthority, coverage, epoch, manifest.hash()),
                )
                val toolState = RunToolState(knowledge, ProductAuthority(limits.maxProductAuthorityItems))
                val findings = WorkingFindings(
                    ids,
                    limits.maxWorkingFindings,
                    limits.maxWorkingFindingsBytes,
                    stateMeter,
                    labelExists = { evidence.item(it) != null },
                    unitExists = { handles.unit(it) != null },
                )
                val prompts = deps.prompts?.let { EngineRunPrompts(events, it, request.runId, budget) } ?: RunPrompts.NONE
                val context = RunToolContext(
                    runId = request.runId,
                    workspaceId = deps.workspaceId,
                    scope = request.agentScope,
                    manifest = manifest,
                    profile = profile.kind.name,
                    binding = binding,
                    cursorKey = ByteArray(CURSOR_KEY_BYTES).also { SecureRandom().nextBytes(it) },
                    prompts = prompts,
                    nameProtection = egress != null,
                )
                var snapshot = ToolSnapshot(emptyList())
                val control = ControlTools(
                    snapshot = { snapshot },
                    engineExecutors = ControlExecutors(
                        findings,
                        knownLabel = { evidence.item(it) != null },
                        onPlan = { events(ChatExecutionEvent.PlanUpdated(it)) },
                    ).executors(),
                    profiles = config.profiles,
                )
                val descriptors = deps.tools(toolState) + control.descriptors()
                snapshot = ToolSnapshot(descriptors.map { SnapshotEntry(it, it.availability(context)) })
                diagnostics.runStarted(
                    profile.kind, decision, snapshot.fingerprint, binding.route.name,
                    binding.catalogRevision, deps.promptVersion, binding.modelId,
                )

                val choices = ClarificationChoiceSets(ids)
                val seed = timings.measure(ReActEngineDependencies.STEP_SEED) {
                    // Seeding uses the snapshot built above, so it can search only when the search
                    // tool made it in as available.
                    seedBlock(snapshot, resolved, mode.mode, context)
                }
                val runtime = timings.measure(ReActEngineDependencies.STEP_RUNTIME) {
                    // Building the choice sets registers them in choices, the same object
                    // finalization later uses, so a clarification can only offer sets the model
                    // was shown.
                    runtimeBlock(context, decision, profile, snapshot, resolved, documents, choiceSets(resolved, documents, choices))
                }
                val assembler = ContextAssembler(config.context, limits.maxActiveFindingsBytes)
                val requestFactory = object : TurnRequestFactory {
                    // Called for each model turn, so every request is assembled afresh with the
                    // current transcript and the current compact rendering of findings. The
                    // runtime and seed blocks stay as they were built before the loop.
                    override fun build(spec: TurnSpec): AgentModelRequest {
                        val assembled = assembler.assemble(
                            ContextInputs(
                                binding = binding,
                                runtimeBlock = runtime,
                                request = resolved,
                                history = request.recentHistory,
                                seedBlock = seed,
                                transcript = spec.transcript,
                                findingsCompact = findings.compactRendering(),
                                tools = spec.tools,
                                toolChoice = spec.toolChoice,
                                maxOutputTokens = spec.maxOutputTokens,
                                turnOrdinal = spec.ordinal,
                                idempotencyKey = spec.idempotencyKey,
                                egress = egress?.session,
                                progress = spec.progress,
                                knownToolNames = snapshot.entries.map { it.descriptor.id.value },
                            ),
                        )
                        // Context diagnostics are recorded per turn before the request is returned
                        // to the loop.
                        diagnostics.context(assembled.diagnostics)
                        return assembled.request
                    }
                }
                val loop = ReActLoop(
                    LoopDependencies(
                        provider = deps.provider,
                        snapshot = snapshot,
                        exposure = ToolExposure(config.exposure.v1SchemaBytes),
                        context = context,
                        budget = budget,
                        requestFactory = requestFactory,
                        requestText = resolved.message,
                        permits = deps.leafPermits,
                        hooks = CompositeLoopHooks(listOf(diagnostics, ProgressHooks(agentRun, snapshot, evidence))),
                        compactor = Compactor(findings, limits.maxActiveObservationContextBytes, config.context.compactionTriggerPercent),
                        egress = egress,
                        seedLabels = seed?.labels?.toSet() ?: emptySet(),
                        timings = timings,
                        finishOnRepeatedCall = deps.speed.finishOnRepeatedCall,
                        clampCounts = deps.speed.clampCounts,
                        focusedSearchTurns = { deps.speed.focusedSearchTurns.takeIf { deps.speed.boundFocusedSearch } },
                        cacheSteps = deps.speed.cacheSteps,
                    ),
                )
                val finalization = FinalizationContext(
                    run = agentRun,
                    ids = ids,
                    request = resolved,
                    mode = mode,
                    manifest = manifest,
                    documents = documents,
                    handles = handles,
                    evidence = evidence,
                    runAuthority = runAuthority,
                    productAuthority = ProductAuthorityLedger(limits.maxProductAuthorityItems, deps.productDataAuthorityVersion),
                    agenda = EvidenceAgenda(ids, limits.maxVerificationObligations),
                    choices = choices,
                    findings = findings,
                    budget = budget,
                    egress = egress,
                    binding = binding,
                    provider = deps.provider,
                    snapshot = snapshot,
                    productVersions = deps.productDataAuthorityVersion,
                    epoch = deps.lifecycleEpoch,
                    diagnostics = diagnostics,
                    doubleCheck = request.doubleCheck,
                    events = events,
                )
                finalization.agenda.seed(resolved)
                if (seed != null) {
                    // A seeded run counts as having started on evidence, and its seed labels count
                    // as delivered, so a finish may cite them just like tool results.
                    mode.markEvidenceStarted()
                    evidence.markDelivered(seed.labels)
                }
                move(agentRun, RunState.MODEL_RUNNING)
                var finish = loop.run()
                while (accepted == null) {
                    // Each pass finalizes the latest finish. Retry moves back to model running and
                    // resumes the loop, while Failed throws. The while loop ends only when an
                    // answer or a clarification is accepted.
                    move(agentRun, RunState.FINALIZING)
                    // Refreshed on every pass, so the finalizer always sees what forced the
                    // current finish rather than an earlier one.
                    finalization.forcedBy = finish.forcedBy
                    // Every finalize call is timed under STEP_FINALIZE, so retries add to the same
                    // step.
                    when (val decided = timings.measure(ReActEngineDependencies.STEP_FINALIZE) { deps.finalizer.finalize(finish, finalization) }) {
                        is FinalizationDecision.Accepted -> accepted = decided.payload
                        is FinalizationDecision.Retry -> {
                            // The state is FINALIZING at this point, so the move always happens
                            // and records the finalizer's back edge.
                            move(agentRun, RunState.MODEL_RUNNING, decided.backEdge)
                            // Resume continues from the rejected finish with the finalizer's
                            // observation, turns and tool. A null result is treated as an internal
                            // error.
                            finish = loop.resume(finish, decided.observation, decided.turns.toTypedArray(), decided.tool)
                                ?: throw AgentRunException(AgentErrorCode.AGENT_INTERNAL)
                        }
                        is FinalizationDecision.Failed -> throw AgentRunException(decided.code, detail = decided.detail)
                    }
                }
                move(agentRun, RunState.PERSISTING)
                if (accepted is AcceptedPayload.Clarification) RunTerminal.NeedsInput else RunTerminal.Completed
            })
            // The budget is read after the body whatever the terminal, so usage is reported on
            // failures too.
            val spent = budget.snapshot()
            diagnostics.finished(terminal, spent)
            // Provider-reported counts win when above zero; otherwise the budget's own estimates
            // are used. For example, reported prompt tokens of 0 with 1200 input tokens gives
            // 1200.
            val usage = AIUsage(
                promptTokens = spent.reportedPromptTokens.takeIf { it > 0 } ?: spent.inputTokens,
                completionTokens = spent.reportedCompletionTokens.takeIf { it > 0 } ?: spent.outputTokens,
            )
            // Pairs the epoch read at the very start with the manifest and the resolved request's
            // fingerprint, so whoever completes the run can check that nothing changed underneath
            // it.
            val preconditions = CompletionPreconditions(epoch, manifest, requestFingerprint = resolved.fingerprint)
            // Only Completed and NeedsInput can yield an accepted payload. An answer also carries
            // the egress session's hidden details when egress was set up.
            return when (terminal) {
                RunTerminal.Completed, RunTerminal.NeedsInput -> when (val payload = accepted) {
                    is AcceptedPayload.Answer -> AgentRunOutcome.AcceptedAnswerReady(
                        payload, preconditions, usage, egress?.session?.hiddenDetails(),
                    )
                    is AcceptedPayload.Clarification -> AgentRunOutcome.AcceptedClarificationReady(payload, preconditions, usage)
                    // A normal end without an accepted payload is reported as an internal agent
                    // failure rather than an empty answer.
                    null -> AgentRunOutcome.TypedFailure(ChatExecutionError.AgentFailed(AgentErrorCode.AGENT_INTERNAL.name), usage)
                }
                is RunTerminal.LimitReached -> AgentRunOutcome.TypedFailure(
                    terminal.providerError?.let { ChatExecutionError.AIFailed(it) }
                        ?: ChatExecutionError.LimitReached(terminal.code.name, terminal.bound.name),
                    usage,
                )
                is RunTerminal.Failed -> AgentRunOutcome.TypedFailure(
                    terminal.providerError?.let { ChatExecutionError.AIFailed(it) }
                        ?: ChatExecutionError.AgentFailed(terminal.code.name),
                    usage,
                )
                // A cancelled run rethrows from execute, so this is never returned.
                RunTerminal.Cancelled -> AgentRunOutcome.TypedFailure(ChatExecutionError.AgentFailed(AgentErrorCode.AGENT_INTERNAL.name), usage)
            }
        }

        /** Moves the run's state machine on, unless it already stands in [to], and logs the move. */
        private fun move(run: AgentRun, to: RunState, backEdge: BackEdge? = null) {
            // Moving to the state the run already holds is a no-op, so repeated hook calls add no
            // duplicate transitions or diagnostics.
            if (run.states.state == to) return
            run.states.transition(to, backEdge)
            diagnostics.stateChanged(to)
        }

        /**
         * The current request, resolved through the turn planner when it plans this turn, and
         * from the literal message otherwise.
         */
        private suspend fun resolve(documents: List<ScopedDocument>, egress: AgentEgress?): ResolvedCurrentRequest {
            // Prior choices feed both paths: the planner's digest choices and the literal
            // builder's choice selection.
            val priorChoices = deps.priorChoiceSet(request)
            // The planner path needs both planning and a planner provider. When either is missing,
            // planned stays null and the literal builder is used.
            val planned = planning?.let { turnPlanning ->
                val provider = deps.plannerProvider ?: return@let null
                // The planner model is chosen from config and the preflight planner binding, with
                // the main binding passed in to select against.
                val model = PlannerModelSelector(config.turnPlanner.model, PreflightPlannerBinding(plannerBinding)).select(binding)
                // The digest scope covers the version ids of this run's candidate documents.
                val scope = deps.digestScope(request, documents.map { it.versionId })
                val result = timings.measure(ReActEngineDependencies.STEP_PLANNER) {
                    // Only prior choices whose document version has a handle in this run become
                    // digest choices; the rest are dropped.
                    turnPlanning.plan(
                        PlannerTurn(
                            message = request.question,
                            priorTurns = request.priorTurns,
                            inThread = request.priorTurns.isNotEmpty(),
                            choiceClick = request.choiceSelection != null,
                            handles = handles,
                            model = model,
                            provider = provider,
                            egress = egress,
                            choices = priorChoices.mapNotNull { choice ->
                                choice.documentVersionId?.let(handles::handleOf)?.let { DigestChoice(it, choice.displaySnapshot) }
                            },
                            scope = scope,
                            literals = deps.literals(request.question),
                        ),
                    )
                }
                // The plan is recorded in diagnostics whatever its outcome. Only a Planned outcome
                // yields a plan; any other outcome falls through to the literal builder.
                diagnostics.turnPlan(
                    PlanDiagnostics.record(
                        mode = config.turnPlanner.mode.name,
                        outcome = result.outcome,
                        circuit = result.circuit?.name,
                        route = binding.route.name,
                        plannerModel = plannerBinding?.modelId,
                    ),
                )
                (result.outcome as? PlanOutcome.Planned)?.plan
            }
            if (planned != null) {
                // The planned path also bounds the latest answer by latestAnswerBytes, which the
                // literal path does not take.
                return PlannedRequestBuilder(deps.resolver, config.request.priorContextBytes, config.context.latestAnswerBytes)
                    .build(PlannedRequestInput(planned, request.question, handles, documents, request.priorTurns))
            }
            // The literal path works from the message, recent history, previously cited documents
            // and the selected choice index.
            return ResolvedCurrentRequestBuilder(deps.resolver, config.request.priorContextBytes).build(
                CurrentRequestInput(
                    message = request.question,
                    handles = handles,
                    documents = documents,
                    history = request.recentHistory,
                    previousCitedDocumentIds = request.previousCitedDocumentIds,
                    priorChoiceSet = priorChoices,
                    selectedChoiceIndex = request.choiceSelection?.index,
                ),
            )
        }

        /** The literal seed from one search of the request, when its mode allows seed evidence. */
        private suspend fun seedBlock(
            snapshot: ToolSnapshot,
            resolved: ResolvedCurrentRequest,
            mode: RequestMode,
            context: RunToolContext,
        ): SeedBlock? {
            // The search descriptor is passed on only when the snapshot has the entry and marks it
            // available; otherwise SeedRetrieval gets null.
            val search = snapshot.entry(SEARCH_TOOL)?.takeIf { it.available }?.descriptor
            val outcome = SeedRetrieval(search, config.context).seed(
                resolved,
                mode,
                context,
                inThread = request.priorTurns.isNotEmpty(),
            )
            // Any outcome other than Seeded gives null, which means no seed block, no seed labels
            // and no evidence marked as started.
            return (outcome as? SeedOutcome.Seeded)?.block
        }

        /** The engine-written runtime block: facts, scope, mode, profile and the tools on offer. */
        private suspend fun runtimeBlock(
            context: RunToolContext,
            decision: RequestModeDecision,
            profile: RunProfile,
            snapshot: ToolSnapshot,
            resolved: ResolvedCurrentRequest,
            documents: List<ScopedDocument>,
            choiceSets: List<RuntimeChoiceSet>,
        ): RuntimeBlock {
            // Facts are timed on their own under STEP_FACTS, inside the caller's runtime step.
            val facts = timings.measure(ReActEngineDependencies.STEP_FACTS) {
                deps.facts.facts(deps.runtimeInputs(context)) { "" }
            }
            // Named sources keep only handles whose document version matches a candidate document.
            // The remaining counts are the profile's full limits, because the block is built once
            // before any turn.
            return RuntimeContextBuilder(config.context).build(
                RuntimeContextInputs(
                    facts = facts,
                    scope = request.agentScope,
                    manifest = manifest,
                    namedSources = handles.getSources().mapNotNull { (handle, entry) ->
                        documents.firstOrNull { it.versionId == entry.documentVersionId }?.let { handle to it.displayName }
                    }.toMap(),
                    mode = decision,
                    profile = profile.kind,
                    availableTools = snapshot.available.map { it.id.value },
                    unavailableTools = snapshot.entries
                        .mapNotNull { entry ->
                            (entry.availability as? ToolAvailability.Unavailable)
                                ?.let { entry.descriptor.id.value to it.reason }
                        }
                        .toMap(),
                    turnsRemaining = profile.limits.maxModelTurns,
                    domainCallsRemaining = profile.limits.maxDomainToolCalls,
                    maxAnswerUnits = profile.limits.maxAnswerUnits,
                    maxAnswerBytes = profile.limits.maxFinalAnswerBytes,
                    unresolvedReferences = resolved.unresolvedReferences.size,
                    choiceSets = choiceSets,
                    temporal = deps.temporalContext?.invoke(),
                ),
            )
        }

        /**
         * One clarification choice set for each material reference the request leaves ambiguous
         * between sources, so the model can ask the user which one they mean.
         */
        private fun choiceSets(
            resolved: ResolvedCurrentRequest,
            documents: List<ScopedDocument>,
            choices: ClarificationChoiceSets,
        ): List<RuntimeChoiceSet> = resolved.unresolvedReferences
            .filter { it.material && it.reason == UnresolvedReason.AMBIGUOUS }
            .mapNotNull { reference ->
                val candidates = reference.candidates.mapNotNull { handle ->
                    val entry = handles.source(handle) ?: return@mapNotNull null
                    // A handle with no matching candidate document is shown to the user under the
                    // handle itself.
                    val name = documents.firstOrNull { it.versionId == entry.documentVersionId }?.displayName ?: handle
                    ChoiceCandidate(handle, entry, name)
                }
                // Sets the ledger does not create are dropped, so some ambiguous references may
                // get no choice set.
                choices.create(candidates, manifest.hash())
            }
            .map { set -> RuntimeChoiceSet(set.handle, set.choices.map { it.alias to it.displaySnapshot }) }

        /** Turns the loop's tool and turn callbacks into the progress the Ask screen shows. */
        private inner class ProgressHooks(
            private val run: AgentRun,
            private val snapshot: ToolSnapshot,
            private val evidence: EvidenceLedger,
        ) : LoopHooks {
            /**
             * A running count of user-visible capability steps, starting at 1; control tools other
             * than the plan update do not advance it.
             */
            private var ordinal = 0
            /**
             * Maps each call key to its ordinal. Every access is synchronized on the map itself.
             */
            private val ordinals = HashMap<String, Int>()

            /**
             * The first model turn after a tool batch moves the run back to model running. Finish
             * and revised-finish turns also tell the screen that drafting has begun.
             */
            override suspend fun turnStarted(ordinal: Int, kind: TurnKind) {
                // A model turn after a tool batch moves the run back from its tools.
                if (run.states.state == RunState.TOOL_RUNNING) move(run, RunState.MODEL_RUNNING)
                if (kind == TurnKind.FINISH || kind == TurnKind.REVISED_FINISH) events(ChatExecutionEvent.DraftingStarted)
            }

            override suspend fun beforeBatch(tools: List<ToolId>) {
                // Only a move from model running is made, so a batch starting in another state
                // leaves that state alone.
                if (run.states.state == RunState.MODEL_RUNNING) move(run, RunState.TOOL_RUNNING)
            }

            /**
             * Calls to tools missing from the snapshot are skipped, and so are control calls other
             * than the plan update. For example, a search, a control call and a read get ordinals
             * 1 and 2.
             */
            override suspend fun callsStarted(calls: List<StartedCall>) {
                for (call in calls) {
                    val descriptor = snapshot.entry(call.tool)?.descriptor ?: continue
                    if (descriptor.control && call.tool != ControlTools.UPDATE_PLAN) continue
                    ordinal += 1
                    synchronized(ordinals) { ordinals[call.key] = ordinal }
                    events(ChatExecutionEvent.CapabilityStarted(descriptor.userFacingName, ordinal, kindOf(call.tool)))
                }
            }

            override suspend fun callCompleted(
                tool: ToolId,
                version: Int,
                status: ObservationStatus,
                durationMillis: Long,
                code: String?,
                key: String,
                admitted: List<String>,
            ) {
                // Removing the key means each call completes at most once. A call that was never
                // started, such as a skipped control call, returns quietly.
                val started = synchronized(ordinals) { ordinals.remove(key) } ?: return
                // Falls back to the raw tool id when the snapshot has no descriptor for the tool.
                val name = snapshot.entry(tool)?.descriptor?.userFacingName ?: tool.value
                // The passages count is the number of labels admitted for this call.
                events(ChatExecutionEvent.CapabilityCompleted(name, started, mapOf(PASSAGES to admitted.size)))
            }

            override suspend fun delivered(envelopes: List<ObservationEnvelope>) {
                // What the model has been shown is what a finish may be mapped to.
                evidence.markDelivered(envelopes.flatMap { it.admittedLabels })
                // The evidence update is sent only when some envelope admitted labels, and it
                // reports the ledger's total size, not the batch size.
                if (envelopes.any { it.admittedLabels.isNotEmpty() }) {
                    events(ChatExecutionEvent.EvidenceUpdated(evidence.size))
                }
            }

            /**
             * Tool ids without a case here map to OTHER.
             */
            private fun kindOf(tool: ToolId): CapabilityKind = when (tool.value) {
                "knowledge.list_sources" -> CapabilityKind.LIST
                "knowledge.search" -> CapabilityKind.SEARCH
                "knowledge.inspect_structure" -> CapabilityKind.INSPECT
                "knowledge.read_source" -> CapabilityKind.READ
                "knowledge.expand_evidence" -> CapabilityKind.EXPAND
                "product.search_help" -> CapabilityKind.HELP
                ControlTools.UPDATE_PLAN.value -> CapabilityKind.PLAN
                else -> CapabilityKind.OTHER
            }
        }
    }

    private companion object {
        /**
         * Used as the ineligibility reason when preflight finds no model configured.
         */
        const val NOT_CONFIGURED = "NOT_CONFIGURED"
        /**
         * A new random key of this length is drawn for each run's tool context.
         */
        const val CURSOR_KEY_BYTES = 32
        /**
         * The key under which CapabilityCompleted reports the admitted passage count.
         */
        const val PASSAGES = "passages"
        /**
         * The tool looked up in the snapshot for seed retrieval; its id matches the SEARCH case in
         * kindOf.
         */
        val SEARCH_TOOL = ToolId("knowledge.search")
    }
}
