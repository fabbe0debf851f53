package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.workspace.WorkspaceRepository
import com.dordatro.desktop.core.domain.brain.BrainException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLockReason
import com.dordatro.desktop.core.domain.workspace.WorkspaceLockedException
import com.dordatro.desktop.core.domain.workspace.WorkspaceNotFoundException
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Reads the shell's chrome state out of the stored settings.
 */
internal fun AppSettings.toChromeState() = ChromeState(
    sidebarVisible = sidebarVisible,
    textScale = textScale,
    sidebarWidth = sidebarWidth,
    reduceMotion = reduceMotion,
    confirmQuit = confirmQuit,
    appearance = Appearance.fromName(appearance),
    accent = DordatroAccent.fromName(accent),
    settingsPane = SettingsPane.fromName(settingsPane),
)

/** Snake_case screen name for a destination. */
fun screenName(destination: AppDestination): String = when (destination) {
    // This when has no else branch, so a new destination must be named here. Team and Settings
    // names embed the lowercased constant name, so renaming a constant changes the reported name.
    AppDestination.Home -> "home"
    AppDestination.Ask -> "ask"
    // Brain detail and locked team names omit their arguments.
    AppDestination.Brains -> "brains"
    is AppDestination.BrainDetail -> "brain"
    is AppDestination.Team -> "team_${destination.section.name.lowercase()}"
    AppDestination.TeamJoin -> "team_join"
    AppDestination.TeamOwnerSetup -> "team_owner_setup"
    is AppDestination.TeamLocked -> "team_locked"
    is AppDestination.Settings -> "settings_${destination.pane.name.lowercase()}"
}

/**
 * Shell state. Pure Kotlin — driven by plain coroutines, no Compose — so
 * the navigation contract is unit-testable without a window. It reads the
 * active workspace from the shared [WorkspaceSession] and keeps
 * navigation + UI chrome state locally.
 *
 * Brain cards load through [brainRepositoryFor], chosen by the active
 * workspace, so opening a brain routes to whichever store backs the active
 * workspace.
 */
class AppShellViewModel(
    private val scope: CoroutineScope,
    internal val brainRepositoryFor: (WorkspaceId) -> BrainRepository,
    private val workspaceRepository: WorkspaceRepository,
    private val workspaceSession: WorkspaceSession,
    private val clock: Clock,
    internal val logger: Logger,
    private val settingsStore: SettingsStore? = null,
    private val runLifecycle: RunLifecycle? = null,
    internal val documentRepositoryFor: ((WorkspaceId) -> DocumentRepository)? = null,
    internal val usage: UsageReporter = UsageReporter.None,
    private val recheckTeamLock: (suspend (WorkspaceId) -> TeamLockReason?)? = null,
    teamWorkspaceLocked: Flow<WorkspaceId>? = null,
) {
    internal val destination: MutableStateFlow<AppDestination> = MutableStateFlow(
        AppDestination.Home,
    )

    init {
        scope.launch {
            // StateFlow emits the initial Home and skips equal values, so re-setting the same
            // destination is not reported again.
            destination.collect(ScreenUsageCollector(this@AppShellViewModel))
        }
        scope.launch {
            workspaceSession.activeWorkspace.collect(WorkspaceKindCollector(this@AppShellViewModel))
        }
        // A team workspace reported as locked sends the user back to the local workspace.
        teamWorkspaceLocked?.let { locked ->
            scope.launch {
                watchLockedTeams(locked)
            }
        }
    }

    /**
     * The destination captured when [openSettings] left a non-settings
     * surface, restored by [closeSettings].
     */
    private var destinationBeforeSettings: AppDestination? = null

    /** Last surface the user was on — where "Back" returns from a TeamLocked gate. */
    internal var destinationBeforeTeamLocked: AppDestination? = null

    internal val teamLockCheckingFlow = MutableStateFlow(false)

    /** Whether a Retry on the locked view is resolving the team's status. Drives the spinner. */
    public val teamLockChecking: StateFlow<Boolean> = teamLockCheckingFlow

    /** In-memory chrome used when there is no settings store; otherwise chrome follows the stored settings. */
    private val chromeInMemory = MutableStateFlow(ChromeState())
    /**
     * When a settings store exists, chromeInMemory is never read; chrome comes from the stored
     * settings only.
     */
    private val chrome: Flow<ChromeState> =
        settingsStore?.settings?.let(::AppShellViewModelSpecialFlow) ?: chromeInMemory

    @OptIn(ExperimentalCoroutinesApi::class)
    private val pinnedBrains: Flow<List<BrainNavItem>> =
        workspaceSession.activeWorkspace.flatMapLatest { workspace ->
            flow { workspaceBrainNavItems(this, workspace) }
        }

    public val uiState: StateFlow<AppShellUiState> = combine(
        destination,
        pinnedBrains,
        workspaceSession.activeWorkspace,
        workspaceRepository.observeWorkspaces(),
        chrome,
        ::buildAppShellUiState,
    ).stateIn(scope, SharingStarted.Eagerly, AppShellUiState())

    public fun toggleSidebar() { updateChrome { it.copy(sidebarVisible = !it.sidebarVisible) } }

    public fun stepTextScale(direction: Int, steps: List<Float>) {
        updateChrome { c ->
            val current = steps.indexOfFirst { it >= c.textScale - SCALE_EPSILON }.takeIf { it >= 0 } ?: 1
            c.copy(textScale = steps[(current + direction).coerceIn(0, steps.lastIndex)])
        }
    }

    public fun resetTextScale() { updateChrome { it.copy(textScale = 1f) } }

    public fun setTextScale(scale: Float) { updateChrome { it.copy(textScale = scale) } }

    public fun setSidebarWidth(widthDp: Float) { updateChrome { it.copy(sidebarWidth = widthDp) } }

    public fun setReduceMotion(reduce: Boolean) { updateChrome { it.copy(reduceMotion = reduce) } }

    public fun setConfirmQuit(confirm: Boolean) { updateChrome { it.copy(confirmQuit = confirm) } }

    /**
     * Persists the quit-confirm flag and suspends until the write is done.
     * Unlike [updateChrome]'s fire-and-forget path, the caller can await the
     * save before exiting.
     */
    public suspend fun saveConfirmQuit(confirm: Boolean) {
        val store = settingsStore
        if (store == null) {
            chromeInMemory.value = chromeInMemory.value.copy(confirmQuit = confirm)
            return
        }
        // Unlike updateChrome, a failed write propagates to the caller here.
        store.update { it.copy(confirmQuit = confirm) }
    }

    public fun setAppearance(appearance: Appearance) { updateChrome { it.copy(appearance = appearance) } }

    public fun setAccent(accent: DordatroAccent) { updateChrome { it.copy(accent = accent) } }

    /**
     * Open (or re-target) the Settings surface on [pane]. A first entry from
     * another surface records it as the back target; opening it again while
     * already on Settings re-targets the pane without overwriting the recorded
     * return surface.
     */
    public fun openSettings(pane: SettingsPane = uiState.value.chrome.settingsPane) {
        // A default pane comes from uiState, which can lag a chrome update still being saved.
        if (destination.value !is AppDestination.Settings) {
            destinationBeforeSettings = destination.value
        }
        updateChrome { it.copy(settingsPane = pane) }
        destination.value = AppDestination.Settings(pane)
    }

    /** Close Settings by returning to the recorded surface (else Home). */
    public fun closeSettings() {
        // Does nothing off Settings, so the recorded return surface is not consumed.
        if (destination.value !is AppDestination.Settings) return
        destination.value = destinationBeforeSettings ?: AppDestination.Home
        destinationBeforeSettings = null
    }

    private fun updateChrome(transform: (ChromeState) -> ChromeState) {
        val store = settingsStore
        if (store == null) {
            chromeInMemory.value = transform(chromeInMemory.value)
            return
        }
        scope.launch {
            try {
                // The transform runs on the stored value inside update, so rapid toggles build on
                // the persisted state rather than on a snapshot taken before launch.
                updateChrome(store, transform)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A persistence failure must not break the chrome: log and move on.
                logger.warn("settings_update_failed")
            }
        }
    }

    public fun navigateTo(target: AppDestination) {
        destination.value = target
    }

    /**
     * New Brain on a Team workspace redirects to the Team Brains tab instead
     * of opening the brain wizard. Returns true when it redirected (so the
     * caller skips its wizard action).
     */
    public fun redirectNewBrainForTeamWorkspace(): Boolean {
        if (!uiState.value.activeWorkspaceIsTeam) return false
        navigateTo(AppDestination.Team(TeamSection.BRAINS))
        return true
    }

    /**
     * Switch the active workspace. A Brain detail or Team surface falls back
     * to Home afterwards; a locked team shows the locked gate and a missing
     * workspace is logged.
     */
    public fun switchWorkspace(id: WorkspaceId) {
        scope.launch {
            try {
                // When id is already active, the lock check and teardown are skipped, but switchTo
                // and the destination reset still run.
                val leaving = workspaceSession.activeWorkspace.value.id
                // Pre-resolve the destination's lock so a locked team is shown as an
                // overlay over the current page rather than switching into it.
                if (leaving != id) {
                    // The lock check comes before beforeTransition, so switching to a locked team
                    // leaves the current workspace's runs untouched.
                    val reason = workspaceSession.lockReason(id)
                    if (reason != null) {
                        showTeamLocked(id, reason)
                        return@launch
                    }
                    // Tear down in-flight runs of the workspace being left before the switch.
                    runLifecycle?.beforeTransition(leaving, LifecycleCancelReason.WORKSPACE_SWITCH)
                }
                workspaceSession.switchTo(id)
                // These surfaces belong to the workspace just left, so they cannot stay open after
                // the switch.
                if (destination.value is AppDestination.BrainDetail || destination.value is AppDestination.Team) {
                    destination.value = AppDestination.Home
                }
            } catch (e: WorkspaceLockedException) {
                // A lock that slipped past the pre-resolve still shows the locked view.
                showTeamLocked(e.id, e.reason)
            } catch (e: WorkspaceNotFoundException) {
                logger.warn("workspace_switch_failed")
            }
        }
    }

    /**
     * Recover when the active workspace is a locked team: switch back to the
     * local workspace (`getOrCreateLocalWorkspace` ensures one exists) and show
     * the locked gate with Home as its back target.
     *
     * Only runs while [id] is still the active workspace.
     */
    internal suspend fun leaveLockedTeam(id: WorkspaceId) {
        // Ignores lock reports for a workspace that is no longer active, so a late report cannot
        // pull the user out of another workspace.
        if (workspaceSession.activeWorkspace.value.id != id) return
        try {
            val personal = workspaceRepository.getOrCreateLocalWorkspace()
            // In-flight runs of the locked team are cancelled before the session moves away from
            // it.
            runLifecycle?.beforeTransition(id, LifecycleCancelReason.WORKSPACE_SWITCH)
            workspaceSession.switchTo(personal.id)
            // Back from this gate always goes to Home, overwriting any page recorded earlier.
            destinationBeforeTeamLocked = AppDestination.Home
            // The reason is read after the switch; a null reason still shows the gate, as
            // UNAVAILABLE.
            val reason = workspaceSession.lockReason(id) ?: TeamLockReason.UNAVAILABLE
            destination.value = AppDestination.TeamLocked(id, reason)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn("team_locked_leave_failed", "cause" to (e::class.simpleName ?: "unknown"))
        }
    }

    /**
     * Overlay the locked gate over the current page, remembering that page (unless we
     * are already on the gate) so backing out returns to it.
     */
    private fun showTeamLocked(id: WorkspaceId, reason: TeamLockReason) {
        val current = destination.value
        // Re-showing the gate keeps the original back target; recording the gate itself would make
        // Back return to the gate.
        if (current !is AppDestination.TeamLocked) {
            destinationBeforeTeamLocked = current
        }
        destination.value = AppDestination.TeamLocked(id, reason)
    }

    /** "Back" on the locked gate: return to the page the user was on, else Home. */
    public fun leaveTeamLocked() {
        // Clearing the target keeps a later gate from reusing a stale page.
        destination.value = destinationBeforeTeamLocked ?: AppDestination.Home
        destinationBeforeTeamLocked = null
    }

    /** Retry the lock resolution from the locked gate. */
    public fun recheckTeamLocked() {
        val locked = destination.value as? AppDestination.TeamLocked ?: return
        val recheck = recheckTeamLock ?: return
        // A Retry while a check is in flight is ignored. The flag is set before launch, so a
        // second call sees it at once.
        if (teamLockCheckingFlow.value) return
        teamLockCheckingFlow.value = true
        scope.launch { recheckTeamLocked(recheck, locked) }
    }

    public fun openBrain(id: BrainId) {
        // Navigation happens before markOpened and does not wait for it. Only BrainException is
        // logged here.
        destination.value = AppDestination.BrainDetail(id)
        scope.launch {
            try {
                brainRepositoryFor(workspaceSession.activeWorkspace.value.id).markOpened(
                    id = id,
                    openedAt = clock.instant(),
                )
            } catch (e: BrainException) {
                logger.warn("brain_open_mark_failed", "brainId" to id.value)
            }
        }
    }

    /** Leave the detail view of a Brain that was deleted, returning to the Brain List. */
    public fun onBrainDeleted(id: BrainId) {
        val current = destination.value
        // Only leaves when the deleted brain is the one being shown; any other destination is
        // kept.
        if (current is AppDestination.BrainDetail && current.brainId == id) {
            destination.value = AppDestination.Brains
        }
    }

    internal companion object {
        // Tolerance for matching the current textScale against a step value.
        const val SCALE_EPSILON = 0.001f

        // Counts used when a brain's document counts are unavailable.
        val EMPTY_BRAIN = BrainDocumentCounts(total = 0, unreadable = 0)
    }
}
