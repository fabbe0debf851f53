package com.dordatro.desktop.features.settings

/** What the acceptor sees while pairing. */
data class JoinUiState(
    val inProgress: Boolean = false,
    /** The SAS words once derived. */
    val sasWords: List<String> = emptyList(),
    /** True while waiting for the owner. */
    val waiting: Boolean = false,
    /** Optional notice to show, or null. */
    val notice: String? = null,
)
