package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Setup progress shown while the app gets ready: [fraction] of the work so far, and whether it
 * is [done].
 */
@StabilityInferred(parameters = 1)
data class OnboardingSetupLine(val fraction: Float, val done: Boolean)
