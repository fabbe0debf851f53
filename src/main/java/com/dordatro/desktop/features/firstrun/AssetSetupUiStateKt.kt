@file:JvmName("AssetSetupUiStateKt")

package com.dordatro.desktop.features.firstrun

/**
 * Whether the screen offers to keep what is already installed: only when a library
 * already exists and the install has failed.
 */
fun continueOffered(hasExistingLibrary: Boolean, phase: AssetSetupPhase): Boolean =
    hasExistingLibrary && phase is AssetSetupPhase.Failed
