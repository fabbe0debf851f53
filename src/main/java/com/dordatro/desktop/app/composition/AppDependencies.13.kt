package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.brain.SqlDelightBrainRepository
import com.dordatro.desktop.core.data.chat.ChatAutoPinMarks
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.data.sync.SqlDelightSyncProfileRepository
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.team.TeamLockReason
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsRememberedPromptChoices
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.sync.TeamWorkspaceLifecycleOwner
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

class AppDependencies private constructor(
    private val logger: Logger,
    private val clock: Clock,
    private val settingsStore: SettingsStore,
    private val appConfig: AppConfig,
    private val globalHandle: GlobalDatabaseHandle?,
    private val ioDispatcher: CoroutineDispatcher,
) : AutoCloseable {
    private val chatComponentsByWorkspace: MutableMap<WorkspaceId, ChatComponents> = mutableMapOf()
    private val brainRepositoriesByWorkspace: MutableMap<WorkspaceId, BrainRepository> = mutableMapOf()
    private val syncComponentsByWorkspace: MutableMap<WorkspaceId, SyncComponents> = mutableMapOf()
    private val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents> = mutableMapOf()
    private var teamLifecycleOwner: TeamWorkspaceLifecycleOwner? = null
    private val mutationGate = WorkspaceMutationGate()
    private var localLlmComponents: LocalLlmComponents? = null
    val runLifecycle = RunLifecycle()
    private val chatAutoPinMarks = ChatAutoPinMarks()

    suspend fun recheckTeamLock(workspaceId: WorkspaceId, scope: CoroutineScope): TeamLockReason {
        if (accountIdentityConfigured) {
            val serverUrl = controlPlaneUrl()
            try {
                teamLifecycleOwner(scope, serverUrl).reconcileBeforeOpen(workspaceId)
                activatePendingTeamWorkspaces(scope, serverUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the exception class name is logged; the lock reason below is still computed
                // from whatever state is already held.
                logger.warn("team_lock_recheck_failed", "cause" to (e::class.simpleName ?: "unknown"))
            }
        }
        // Reached on every path: no account identity, a successful reconcile, or a logged failure.
        return teamLockReason(workspaceId)
    }

    /**
     * The null check comes first so workspaceKind, which needs the global database, is never
     * reached without a handle.
     */
    internal fun isPersonalWorkspace(workspaceId: WorkspaceId): Boolean =
        globalHandle != null && workspaceKind(workspaceId) == "PERSONAL"

    // Reads the registry type and accepts only the known workspace kinds.
    private fun workspaceKind(workspaceId: WorkspaceId): String {
        // A missing registry row or an unknown type throws IllegalArgumentException rather than
        // guessing a kind.
        val row = requireNotNull(
            requireGlobal().database.workspaceQueries.selectWorkspaceById(workspaceId.value).executeAsOneOrNull()
        ) { "Workspace registry row missing" }
        val raw = row.type
        require(raw == "PERSONAL" || raw == "TEAM") { "Workspace registry type is invalid" }
        return raw
    }

    fun brainRepository(workspaceId: WorkspaceId): BrainRepository {
        // Built on first request and reused for later calls on the same workspace.
        val repository = brainRepositoriesByWorkspace.getOrPut(workspaceId) {
            val workspaceDb = workspaceHandle(workspaceId)
            SqlDelightBrainRepository(
                database = workspaceDb.database,
                workspaceId = workspaceId,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
                writeLock = workspaceDb.writeLock,
                syncMutationRecorder = SqlDelightSyncMutationRecorder(
                    cursorDatabase = requireGlobal().database,
                    changeLogDatabase = workspaceDb.database,
                    workspaceId = workspaceId,
                    clock = clock,
                    gate = mutationGate,
                ),
            )
        }
        // Called on every access, including cache hits.
        touch(workspaceId)
        return repository
    }

    fun chatComponents(workspaceId: WorkspaceId): ChatComponents {
        val components = chatComponentsByWorkspace.getOrPut(workspaceId) {
            // The builder also calls brainRepository, so a first build touches the workspace more
            // than once.
            buildChatComponents(
                workspaceHandle(workspaceId),
                requireGlobal(),
                workspaceId,
                brainRepository(workspaceId),
                documentComponents(workspaceId).searchService,
                agentEdge(workspaceId),
                appConfig.agent,
                clock,
                ioDispatcher,
                logger,
                currentPrincipal,
                mutationGate,
                dordatroAiUsage,
                aiConfiguration,
                piiEgress(workspaceId),
                documentComponents(workspaceId),
                appConfig.agent.scope,
                appConfig.agent.concurrency,
                // The local provider is only handed over when local LLM support is present.
                workspaceAiProvider(workspaceId).takeIf { localLlmComponents() != null },
                { helpNotes.current },
                chatAutoPinMarks,
                { binding -> labelsAllowed(workspaceId, binding) },
                appConfig.temporal,
                { helpDocsSearch(workspaceId) },
                appConfig.helpDocs,
                SettingsRememberedPromptChoices(settingsStore),
            )
        }
        touch(workspaceId)
        return components
    }

    /**
     * "on" and "off" force the result; any other value falls through to the automatic rule.
     */
    private fun labelsAllowed(workspaceId: WorkspaceId, binding: ModelBinding): Boolean =
        when (appConfig.answerTables.aiBlocks) {
            "on" -> true
            "off" -> false
            else -> binding.route == AiRoute.DORDATRO_AI &&
                binding.capabilities.richPresentation &&
                everyDeviceKeepsLabels(workspaceId)
        }

    private fun everyDeviceKeepsLabels(workspaceId: WorkspaceId): Boolean =
        if (workspaceKind(workspaceId) == "PERSONAL") {
            // Without sync enabled there are no other devices to consider.
            val mode = SqlDelightSyncProfileRepository(
                database = requireGlobal().database, clock = clock, workspaceId = workspaceId,
            ).currentMode()
            // With sync enabled, this is false until sync components for the workspace have been
            // built, because there are no peers to check yet.
            if (mode != SyncMode.ENABLED) true
            else syncComponentsByWorkspace[workspaceId]?.peerDirectory?.allDevicesKeepLabels == true
        } else {
            // Team workspaces are false while no team sync components exist for them.
            teamSyncComponentsByWorkspace[workspaceId]?.peerDirectory?.allDevicesKeepLabels == true
        }
}
