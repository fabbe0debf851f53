package com.dordatro.desktop.core.domain.brain

/**
 * Maximum number of brains that can be pinned at once.
 */
const val MAX_PINNED_BRAINS: Int = 5
