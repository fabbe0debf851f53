package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.core.autosync.LinkFolder
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.ingestion.FolderExpander
import com.dordatro.desktop.core.onboarding.SampleDocuments
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.platform.AwtFilePicker
import com.dordatro.desktop.core.product.SupportedImportCatalog
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class OnboardingCoordinator {

    /**
     * Becomes true once the runtime has an active workspace. Starting the trial waits on it
     * before resolving the workspace id.
     */
    val workspaceReady = MutableStateFlow(false)

    /**
     * True while the current [viewModel] instance was built for a replay of onboarding
     * (see [replay]); reset by [consumeHandoff].
     */
    var replaying: Boolean by mutableStateOf(false)
        private set

    private var viewModel: OnboardingViewModel? = null

    /**
     * Every [OnboardingStep] presented during the current replay session. Cleared by [replay].
     */
    val enteredSteps = mutableSetOf<OnboardingStep>()

    /**
     * Returns the onboarding ViewModel, building it from the given [AppRuntime] on first use.
     */
    fun viewModel(runtime: AppRuntime): OnboardingViewModel =
        viewModel ?: build(runtime, false).also { viewModel = it }

    /**
     * Replays onboarding: always builds a fresh [OnboardingViewModel] in replay mode and clears
     * [enteredSteps].
     */
    fun replay(runtime: AppRuntime) {
        replaying = true
        enteredSteps.clear()
        // Replaces the cached instance, so later viewModel(runtime) calls return this replay
        // build, not a fresh non-replay one.
        viewModel = build(runtime, true)
    }

    /**
     * The replay flag stays true until the pending handoff is consumed, and both are cleared
     * together.
     */
    fun consumeHandoff() {
        handoff = null
        replaying = false
    }

    /** A navigation requested during onboarding, cleared by [consumeHandoff]. */
    sealed interface Handoff {
        data class Ask(val brainId: BrainId?, val sample: Boolean) : Handoff

        data object Home : Handoff

        data object TeamJoin : Handoff

        data object ChoosePlan : Handoff
    }

    /**
     * Only the callbacks wired in build set a non-null value.
     */
    var handoff: Handoff? by mutableStateOf(null)
        private set

    private fun build(runtime: AppRuntime, replay: Boolean): OnboardingViewModel {
        // Throws IllegalArgumentException if the runtime has no dependencies yet.
        val d = requireNotNull(runtime.dependencies)
        val picker = AwtFilePicker("Add Files", "Add Folder")
        // A lambda, not a value: each port call reads the workspace active at that moment. It
        // throws if the runtime has no workspace session.
        val workspaceId = { requireNotNull(runtime.workspaceSession).activeWorkspace.value.id }
        // Trial activation suspends until the workspace is ready, then resolves its id.
        val trial = d.startTrialAndActivate {
            // Suspends until the flag is first true, and returns at once if it already is.
            workspaceReady.first { it }
            workspaceId()
        }
        // Null when no trial use case exists, and the port then receives null.
        val startTrial = trial?.let { useCase ->
            val start: suspend (() -> Unit) -> TrialStart = { onSignedIn -> useCase.run(onSignedIn) }
            start
        }
        val ports = OnboardingPorts(
            pickFiles = { picker.pickDocuments(SupportedImportCatalog.pickerTypes) },
            createBrain = { name ->
                d.brainRepository(workspaceId()).createBrain(workspaceId(), name).id
            },
            importFiles = { brainId, paths ->
                d.documentComponents(workspaceId()).useCases.importDocuments.importFiles(brainId, paths)
            },
            sampleFiles = { SampleDocuments.materialize() },
            installState = d.assetComponents()?.installer?.state,
            workspaceReady = workspaceReady,
            startTrial = startTrial,
            cancelSignIn = { d.cancelSignInAccount() },
            pickFolder = { picker.pickFolder() },
            expandFolders = { folders ->
                withContext(d.ioDispatcher) { FolderExpander(d.appConfig.ingestion).expand(folders) }
            },
            linkFolder = { brainId, folder ->
                d.documentComponents(workspaceId()).autoSyncRepository
                    ?.let { LinkFolder(it, d.clock).link(brainId, folder) }
            },
        )
        // onAskFirstQuestion reads the viewModel field when it fires, so it takes the sample flag from
        // whichever instance is cached then. It falls back to false if there is no state yet.
        return OnboardingViewModel(
            scope = runtime.scope,
            ports = ports,
            settingsStore = d.settingsStore,
            clock = d.clock,
            logger = d.logger,
            onAskFirstQuestion = { brainId -> handoff = Handoff.Ask(brainId, viewModel?.state?.value?.sample ?: false) },
            onSkipped = { handoff = Handoff.Home },
            onJoinTeam = { handoff = Handoff.TeamJoin },
            onChoosePlan = { handoff = Handoff.ChoosePlan },
            replay = replay,
            usage = d.usage,
        )
    }
}
