package com.dordatro.desktop.features.ask

/**
 * What the activity line is currently announcing.
 */
enum class ActivityPhase { WORKING, VERIFYING, WRITING, DONE, DONE_UNCHECKED, STOPPED, FAILED }
