package com.dordatro.desktop.features.firstrun.onboarding

/**
 * Where a file added during onboarding is in its import.
 */
sealed interface OnboardingFileStatus {
    /** Added, but not being worked on yet. */
    data object Waiting : OnboardingFileStatus

    /** Being imported now. */
    data object GettingReady : OnboardingFileStatus

    /** Imported and ready. */
    data object Ready : OnboardingFileStatus

    /** The file could not be imported. */
    data object Failed : OnboardingFileStatus
}
