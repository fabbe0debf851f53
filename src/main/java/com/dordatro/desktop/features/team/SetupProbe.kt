package com.dordatro.desktop.features.team

/** Outcome of the team setup probe. */
sealed interface SetupProbe {
    data object Probing : SetupProbe
    /**
     * Only Blocked carries data: a message and a retryable flag.
     */
    data class Blocked(val message: String, val retryable: Boolean) : SetupProbe
    data object Ready : SetupProbe
}
