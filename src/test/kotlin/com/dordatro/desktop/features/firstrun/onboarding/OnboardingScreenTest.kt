/*
 * Runs OnboardingViewModel through first run, with ports wired to the rig's brains, document
 * import, folder expansion and a real auto-sync repository for linking. The pickers read the files
 * and folder fields. onAskFirstQuestion records the brain it is given. One test adds a folder and
 * loose files and then asks a question; the other imports the bundled samples.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.autosync.LinkFolder
import com.dordatro.desktop.core.data.autosync.SqlDelightAutoSyncRepository
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.ingestion.FolderExpander
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.onboarding.SampleDocuments
import com.dordatro.desktop.features.ScreenRig
import com.dordatro.desktop.features.awaitState
import com.dordatro.desktop.features.eventually
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** First run's Welcome, Add and Ready steps with the ports `OnboardingCoordinator` hands in. */
class OnboardingScreenTest {
    private val rig = ScreenRig()
    private val docs = rig.documents
    private val autoSync = SqlDelightAutoSyncRepository(docs.db, docs.io, docs.logger, docs.lock)
    /**
     * Passed as workspaceReady and never changed, so the workspace counts as ready throughout.
     */
    private val workspaceReady = MutableStateFlow(true)
    private var files: List<Path> = emptyList()
    private var folder: Path? = null
    /**
     * Set by onAskFirstQuestion to the brain that the hand-off names.
     */
    private var askedIn: BrainId? = null
    private val onboarding = OnboardingViewModel(
        scope = rig.scope,
        ports = OnboardingPorts(
            pickFiles = { files },
            createBrain = { name -> docs.brains.createBrain(docs.workspaceId, name).id },
            importFiles = { brainId, paths -> docs.importDocuments.importFiles(brainId, paths) },
            sampleFiles = { SampleDocuments.materialize() },
            installState = null,
            workspaceReady = workspaceReady,
            pickFolder = { folder },
            expandFolders = { FolderExpander(docs.ingestion).expand(it) },
            linkFolder = { brainId, path -> LinkFolder(autoSync, docs.clock).link(brainId, path) },
        ),
        settingsStore = rig.settings,
        clock = docs.clock,
        logger = docs.logger,
        onAskFirstQuestion = { askedIn = it },
        onSkipped = {},
        onJoinTeam = {},
    )

    @AfterTest
    fun close() = rig.close()

    private fun await(condition: (OnboardingUiState) -> Boolean) = awaitState(onboarding.state, condition)

    @Test
    fun `chosen files and a folder become My Documents, the folder is linked, and asking hands off`() {
        onboarding.onAction(OnboardingAction.GetStarted)
        // GetStarted moves to Add, and the step list is exactly Welcome, Add and Ready.
        assertEquals(listOf(OnboardingStep.Welcome, OnboardingStep.Add, OnboardingStep.Ready), await { it.step == OnboardingStep.Add }.steps)

        folder = docs.root.resolve("work").also { TestFiles.write(it, "plan.txt", "Launch plan.") }
        onboarding.onAction(OnboardingAction.ChooseFolder)
        await { it.folders.size == 1 }
        // memo.md is written to disk; art.xyz is only a path, and the screen flags it as
        // unsupported.
        files = listOf(TestFiles.write(docs.root.resolve("loose"), "memo.md", "Budget memo."), docs.root.resolve("loose").resolve("art.xyz"))
        // A pick asked for while the folder picker is still closing is dropped (one dialog at a
        // time), so ask until one is taken.
        eventually {
            onboarding.onAction(OnboardingAction.ChooseFiles)
            onboarding.state.value.files.size == 2
        }
        val chosen = onboarding.state.value
        // Both paths are listed as chosen files, and unsupportedDrop is raised.
        assertEquals(true, chosen.unsupportedDrop)

        onboarding.onAction(OnboardingAction.Continue)
        // Two documents end Ready, the folder's plan.txt and memo.md.
        val ready = await { it.step == OnboardingStep.Ready && it.canAsk && it.readyCount == 2 }
        val brain = assertNotNull(ready.brainId)
        // The person's own files land in a brain named My Documents.
        assertEquals("My Documents", runBlocking { docs.brains.getBrain(brain) }?.name)
        // The linked folder is stored as its absolute, normalized path.
        assertEquals(listOf(folder!!.toAbsolutePath().normalize().toString()), runBlocking { autoSync.observeFolders(brain).first() }.map { it.rootPath })

        onboarding.onAction(OnboardingAction.AskFirstQuestion)
        eventually { askedIn == brain }
        // Asking also records onboardingCompletedAt in the settings file.
        assertNotNull(awaitState(rig.settings.settings) { it.onboardingCompletedAt != null }.onboardingCompletedAt)
    }

    @Test
    fun `trying the sample imports the bundled documents into a Sample documents brain`() {
        onboarding.onAction(OnboardingAction.GetStarted)
        onboarding.onAction(OnboardingAction.TrySample)
        // The sample brings two documents, and the test waits until both are Ready.
        val ready = await { it.step == OnboardingStep.Ready && it.total == 2 && it.readyCount == 2 }
        assertEquals(true, ready.sample)
        // The bundled samples keep their file names as display names.
        assertEquals(listOf("Harbor Cafe lease.md", "Meeting notes, March.md"), ready.files.map { it.displayName })
        assertEquals("Sample documents", runBlocking { docs.brains.getBrain(ready.brainId!!) }?.name)
    }
}
