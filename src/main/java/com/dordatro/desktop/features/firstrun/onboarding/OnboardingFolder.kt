package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.runtime.internal.StabilityInferred
import java.nio.file.Path

/**
 * A folder that can be added to a brain.
 *
 * [displayName] is the name the folder is shown under, and [fileCount] is how many files were
 * found in it.
 */
@StabilityInferred(parameters = 0)
data class OnboardingFolder(
    val path: Path,
    val displayName: String,
    val fileCount: Int,
)
