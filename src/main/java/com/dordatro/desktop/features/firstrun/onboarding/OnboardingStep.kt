package com.dordatro.desktop.features.firstrun.onboarding

/**
 * The steps of the first-run flow.
 */
enum class OnboardingStep { Welcome, Add, Trial, Ready }
