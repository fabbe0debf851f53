/*
 * Describes one onboarding file; a new one starts Waiting, with no failure code and no folder.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import java.nio.file.Path

data class OnboardingFile(
    val path: Path,
    val displayName: String,
    val typeLabel: String,
    val status: OnboardingFileStatus = OnboardingFileStatus.Waiting,
    val failureCode: String? = null,
    val folder: Path? = null,
)
