package com.dordatro.desktop.core.agent

/**
 * The observation guard's two outcomes for one tool observation: the
 * protected text, or Unavailable.
 */
sealed interface Guarded {
    /** The guard's protected text. */
    data class Protected(val text: String) : Guarded

    /** The guard produced no result. */
    data object Unavailable : Guarded
}
