package com.dordatro.desktop

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.ChatComponents
import com.dordatro.desktop.app.composition.DocumentComponents
import com.dordatro.desktop.core.ai.dordatro.CatalogPrefetch
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.core.data.document.observeDocumentCountsByBrainOrUnknown
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.workspace.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.export.AnswerDocumentAssembler
import com.dordatro.desktop.core.export.DocumentLabels
import com.dordatro.desktop.core.export.SaveAnswerAsDocument
import com.dordatro.desktop.core.pii.DetectorPreload
import com.dordatro.desktop.core.platform.AwtFilePicker
import com.dordatro.desktop.core.product.DebugAnswerTimer
import com.dordatro.desktop.core.warmup.QuestionWarmup
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.ask.DesktopAnswerExporter
import com.dordatro.desktop.features.settings.localAiPresentation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Each recovery step is guarded on its own, so one failure is logged and the rest still run.
private suspend fun runStartupRecovery(
    dependencies: AppDependencies,
    workspaceId: WorkspaceId,
    documentComponents: DocumentComponents,
    chatComponents: ChatComponents,
) {
    // Interrupted imports are recovered before the background document jobs are started further
    // down.
    try {
        documentComponents.recovery.recoverInterruptedImports()
    } catch (exc: DocumentException) {
        dependencies.logger.error("import_recovery_failed", exc)
    }
    try {
        dependencies.deleteBrainUseCase(workspaceId).sweepOrphanedFiles()
    } catch (exc: Exception) {
        dependencies.logger.error("orphaned_files_sweep_failed", exc)
    }
    // Only DocumentException is caught here and in the import recovery above. Any other exception
    // from these two steps leaves this function and skips every step after it.
    try {
        documentComponents.startBackgroundJobs()
    } catch (exc: DocumentException) {
        dependencies.logger.error("knowledge_jobs_start_failed", exc)
    }
    try {
        chatComponents.chatRepository.failAbandonedRunningTurns()
    } catch (exc: Exception) {
        dependencies.logger.error("chat_recovery_failed", exc)
    }
}

private fun askViewModel(
    runtime: AppRuntime,
    dependencies: AppDependencies,
    chatComponents: ChatComponents,
    documentComponents: DocumentComponents,
    workspaceSession: WorkspaceSession,
): AskViewModel {
    // The workspace id is read once, so the repositories and use cases below stay bound to the
    // workspace that was active when the view model was built.
    val workspaceId = workspaceSession.activeWorkspace.value.id
    // When this is null, the local-model state, presentation and default handle are all passed as
    // null.
    val local = dependencies.localLlmComponents()
    val filePicker = AwtFilePicker("Add Files", "Add Folder", "Save as Document")
    // Optional features are passed as null when off: document dates unless temporal.now is set,
    // and chat tips unless jobPrompts.onEmptyChat is set. accountIdentity emits null while no
    // session exists. hasSession is sampled only when the identity emits, and repeats of the same
    // pair are dropped. formatLocation turns a range starting at 12 and ending at 40 into "12-40".
    return AskViewModel(
        scope = runtime.scope,
        chatRepository = chatComponents.chatRepository,
        sendChatMessage = chatComponents.sendChatMessage,
        brainRepository = dependencies.brainRepository(workspaceId),
        workspaceSession = workspaceSession,
        aiProviderSettings = dependencies.aiProviderSettings,
        settingsStore = dependencies.settingsStore,
        citationPreviewService = chatComponents.citationPreview,
        logger = dependencies.logger,
        clock = dependencies.clock,
        aiConfiguration = chatComponents.aiConfiguration,
        dordatroAiUsage = chatComponents.usage,
        runLifecycle = dependencies.runLifecycle,
        activeRun = chatComponents.runGovernor.activeRun,
        onCancelRun = { runId -> dependencies.cancelActiveAgentRun(runId) },
        documentRepository = documentComponents.repository::listDocuments,
        observeDocumentCounts = observeDocumentCountsByBrainOrUnknown(documentComponents.repository),
        warmup = QuestionWarmup(
            listOf(
                DetectorPreload(
                    wouldRun = dependencies.detectorWouldRun(workspaceId),
                    action = { documentComponents.pii.warmDetector() },
                    scope = runtime.scope,
                    dispatcher = Dispatchers.Default,
                    logger = dependencies.logger,
                    // Configured in seconds, handed over in milliseconds.
                    sessionIdleMillis = dependencies.appConfig.knowledge.pii.sessionIdleSeconds * 1000L,
                )::start,
                dependencies.searchWarmup(runtime.scope)::warm,
                CatalogPrefetch(
                    service = dependencies.catalogPrefetch(workspaceId),
                    scope = runtime.scope,
                    logger = dependencies.logger,
                )::start,
            ),
        )::warm,
        checkTimeToFirstAttempt = dependencies.appConfig.agent.speed.warmOnEveryEntry,
        localModelState = local?.manager?.state?.map { it is LocalModelState.Ready },
        localModelPresentation = if (local != null) {
            {
                // Reads state.value on every call, so the status reflects the model state at that
                // moment rather than at construction.
                localAiPresentation(
                    state = local.manager.state.value,
                    modelName = local::modelName,
                ).status
            }
        } else null,
        localDefaultHandle = if (local != null) {
            { local.manager.readyModel()?.let(local::modelName) }
        } else null,
        tips = dependencies.chatTips.current,
        startTrial = dependencies.startTrialAndActivate(workspaceId)?.let { uc -> suspend { uc.run() } },
        signIn = askSignIn(dependencies),
        cancelSignIn = { dependencies.cancelSignInAccount() },
        accountIdentity = dependencies.accountIdentityState
            ?.map { identity -> identity to dependencies.personalAccount.hasSession() }
            ?.distinctUntilChanged()
            ?.map { (identity, signedIn) -> identity.takeIf { signedIn } },
        debugAnswerTiming = DebugAnswerTimer.enabledHere(),
        pickDocuments = { request -> documentComponents.addDocuments(request, dependencies.logger) },
        workspaces = { dependencies.workspaceSummaries(workspaceId) },
        deviceMoves = dependencies.deviceMoves,
        personalAccount = dependencies.personalAccount.snapshot.map { it != null },
        devices = { dependencies.refreshDevices() },
        usage = dependencies.usage,
        answerTables = dependencies.appConfig.answerTables,
        temporalNotice = dependencies.appConfig.temporal.notice,
        documentDates = if (dependencies.appConfig.temporal.now) documentComponents.dateRepository else null,
        exportAnswer = DesktopAnswerExporter(
            exporter = SaveAnswerAsDocument(
                assembler = AnswerDocumentAssembler(
                    sourceGrounder = { turnId, citation -> chatComponents.citationPreview.preview(turnId, citation) },
                ),
                pickDestination = { suggestedName, extension -> filePicker.pickSaveFile(suggestedName, extension) },
                settings = dependencies.settingsStore,
                labels = DocumentLabels(
                    "Sources",
                    "of",
                    "Source no longer available",
                    "Support passage changed or is unavailable",
                ),
                formatLocation = { range -> "${range.start}-${range.end}" },
                logger = dependencies.logger,
                ioDispatcher = dependencies.ioDispatcher,
            ),
            fileRevealer = dependencies.fileRevealer,
            ioDispatcher = dependencies.ioDispatcher,
        ),
        chatTips = dependencies.chatTips.jobs.takeIf { dependencies.appConfig.jobPrompts.onEmptyChat },
    )
}

private fun askSignIn(dependencies: AppDependencies): (suspend () -> Boolean)? {
    // Without a configured account identity, no sign-in action is offered.
    if (!dependencies.accountIdentityConfigured) {
        return null
    }
    // The result is hasSession() checked after signInAccount returns, not a value from
    // signInAccount itself. It is false whenever sign-in ends without a session.
    return {
        dependencies.signInAccount()
        dependencies.personalAccount.hasSession()
    }
}
