package com.dordatro.desktop.features.firstrun.onboarding

/**
 * Why a folder will not be added whole.
 *
 * [Empty] means the folder has no files in it.
 *
 * [TooLarge] means the folder holds too much to be added.
 */
enum class OnboardingFolderProblem { TooLarge, Empty }
