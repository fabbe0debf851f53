package com.dordatro.desktop.review

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingFile
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingFileStatus
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingFolder
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingFolderProblem
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingStep
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingTrial
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingUiState
import java.nio.file.Path

/**
 * Fake onboarding states for rendering review captures. All file paths are made up
 * under `/preview`.
 */
object OnboardingPreview {
  /** Size of each rendered capture, in pixels. */
  const val WIDTH = 1280
  const val HEIGHT = 800

  /**
   * One file per status, so a single capture shows Ready, GettingReady and Waiting rows.
   */
  private val files = listOf(
    file("Harbor Cafe lease.pdf", "PDF", OnboardingFileStatus.Ready),
    file("Supplier agreement.docx", "DOC", OnboardingFileStatus.GettingReady),
    file("Meeting notes.md", "MD", OnboardingFileStatus.Waiting),
  )

  /**
   * Shared by the folder files and the OnboardingFolder entries so both point at the same path.
   */
  private val workFolder = Path.of("/preview/Client work")

  /** Fifty reports inside [workFolder], the first eight already ready. */
  private val folderFiles = (1..50).map { i ->
    file("Report $i.pdf", "PDF", if (i <= 8) OnboardingFileStatus.Ready else OnboardingFileStatus.Waiting)
      .copy(folder = workFolder)
  }

  /**
   * Every state below is a copy of this one, so a field set here, such as trialOffered = true, reaches
   * each state that doesn't override it.
   */
  private val base = OnboardingUiState(
    step = OnboardingStep.Trial,
    files = files,
    brainId = BrainId("preview"),
    trialOffered = true,
  )

  /** Name -> state pairs; the name becomes part of the PNG's file name. */
  val states: List<Pair<String, OnboardingUiState>> = listOf(
    // Welcome, on first run and on replay.
    "welcome" to base.copy(step = OnboardingStep.Welcome, files = emptyList(), brainId = null),
    "welcome-replay" to base.copy(step = OnboardingStep.Welcome, files = emptyList(), brainId = null, replay = true),
    // Adding material, empty and filled.
    "add-empty" to base.copy(step = OnboardingStep.Add, files = emptyList(), brainId = null),
    "add" to base.copy(step = OnboardingStep.Add),
    // The trial offer and its outcomes.
    "trial-offered" to base,
    "trial-signing-in" to base.copy(trial = OnboardingTrial.SigningIn),
    "trial-starting" to base.copy(trial = OnboardingTrial.Starting),
    "trial-started" to base.copy(trial = OnboardingTrial.Started, files = files.map { it.copy(status = OnboardingFileStatus.Ready) }),
    "trial-sign-in-failed" to base.copy(trial = OnboardingTrial.SignInFailed),
    "trial-needs-plan" to base.copy(trial = OnboardingTrial.NeedsPlan),
    // The trial step reached by replay, without a brain.
    "trial-replay" to base.copy(brainId = null, replay = true),
    // Ready.
    "ready" to base.copy(step = OnboardingStep.Ready),
    // Folders added.
    "add-folder" to base.copy(
      step = OnboardingStep.Add,
      files = files.take(1) + folderFiles.take(2),
      folders = listOf(OnboardingFolder(workFolder, "Client work", fileCount = 240)),
      brainId = null,
    ),
    "add-mixed" to base.copy(
      step = OnboardingStep.Add,
      files = files.map { it.copy(status = OnboardingFileStatus.Waiting) },
      folders = listOf(
        OnboardingFolder(workFolder, "Client work", fileCount = 240),
        OnboardingFolder(Path.of("/preview/Contracts 2026"), "Contracts 2026", fileCount = 18),
      ),
      brainId = null,
    ),
    "add-folder-too-large" to base.copy(
      step = OnboardingStep.Add,
      files = emptyList(),
      folderProblem = OnboardingFolderProblem.TooLarge,
      brainId = null,
    ),
    "ready-folder" to base.copy(
      step = OnboardingStep.Ready,
      files = folderFiles,
      folders = listOf(OnboardingFolder(workFolder, "Client work", fileCount = 240)),
    ),
  )

  /**
   * The name serves as both display name and last path segment, so each fake path is
   * /preview/<name>.
   */
  private fun file(name: String, kind: String, status: OnboardingFileStatus) =
    OnboardingFile(Path.of("/preview/$name"), name, kind, status)
}
