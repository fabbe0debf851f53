/*
 * Defines the closed set of user actions in the onboarding flow; because the interface is sealed,
 * a when over it can be exhaustive without an else branch.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import java.nio.file.Path

sealed interface OnboardingAction {
    data object GetStarted : OnboardingAction
    data object ChooseFiles : OnboardingAction
    data object ChooseFolder : OnboardingAction
    /**
     * Names the folder by its path; data-class equality compares that path.
     */
    data class RemoveFolder(val path: Path) : OnboardingAction
    /**
     * Carries all dropped paths in one action, in the order given.
     */
    data class FilesDropped(val paths: List<Path>) : OnboardingAction
    data class RemoveFile(val path: Path) : OnboardingAction
    data object TrySample : OnboardingAction
    data object Continue : OnboardingAction
    data object Back : OnboardingAction
    data object Skip : OnboardingAction
    data object AskFirstQuestion : OnboardingAction
    data object StartTrial : OnboardingAction
    data object ReopenSignIn : OnboardingAction
    data object CancelSignIn : OnboardingAction
    data object TrialDone : OnboardingAction
    data object ChoosePlan : OnboardingAction
    data object JoinTeam : OnboardingAction
}
