package com.dordatro.desktop.features.firstrun.onboarding

/** Identity transform for a boolean flow value. */
internal suspend fun passThrough(value: Boolean): Boolean = value
