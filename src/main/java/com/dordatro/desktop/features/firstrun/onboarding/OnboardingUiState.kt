package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * The onboarding wizard's whole UI, as one immutable snapshot. Every derived value
 * ([settledCount], [canAsk], [looseFiles]…) is computed from the fields below.
 */
data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.Welcome,

    /** The drop so far: every listed file. */
    val files: List<OnboardingFile> = emptyList(),
    val folders: List<OnboardingFolder> = emptyList(),

    /** Files counted in [total] but not listed as rows. */
    val moreTotal: Int = 0,

    /** Ready and failed counts for the files in [moreTotal]. */
    val moreReady: Int = 0,
    val moreFailed: Int = 0,

    /** Why nothing importable was found in a folder, if that happened. */
    val folderProblem: OnboardingFolderProblem? = null,

    val sample: Boolean = false,

    /** The brain every ask targets; `null` until one exists. */
    val brainId: BrainId? = null,

    val waitingForAssets: Boolean = false,

    /** The setup progress line; `null` when nothing is reported. */
    val setup: OnboardingSetupLine? = null,

    val unsupportedDrop: Boolean = false,

    val replay: Boolean = false,

    /** Whether the Trial step is part of the wizard. */
    val trialOffered: Boolean = false,

    /** The trial state shown on the Trial step. */
    val trial: OnboardingTrial = OnboardingTrial.Offered,
) {
    /** The steps the wizard walks through; the Trial step only when a trial is offered. */
    val steps: List<OnboardingStep>
        get() = OnboardingStep.entries.filter { it != OnboardingStep.Trial || trialOffered }

    /**
     * One-based, so the first step is 1. If step is not in steps (Trial while no trial is
     * offered), indexOf gives -1 and this yields 0.
     */
    val stepNumber: Int get() = steps.indexOf(step) + 1

    val stepCount: Int get() = steps.size

    val total: Int get() = files.size + moreTotal

    /**
     * Adds the unlisted ready files so the count matches total, not just the rows.
     */
    val readyCount: Int get() = files.count { it.status == OnboardingFileStatus.Ready } + moreReady

    /**
     * Settled means ready or failed, so listed files still in progress are left out. For example,
     * listed files ready, failed and pending with moreReady 2 and moreFailed 1 give 1 + 1 + 2 + 1
     * = 5.
     */
    val settledCount: Int
        get() = moreReady + moreFailed +
            files.count {
                it.status == OnboardingFileStatus.Ready || it.status == OnboardingFileStatus.Failed
            }

    /** Files outside any folder. */
    val looseFiles: List<OnboardingFile> get() = files.filter { it.folder == null }

    /** Continue is live from the first accepted file. */
    val canContinue: Boolean get() = files.isNotEmpty()

    /** The questions are askable once a brain exists and at least one file is ready. */
    val canAsk: Boolean get() = brainId != null && readyCount >= 1

    companion object {
        const val ROWS_MAX = 50
    }
}
