package com.dordatro.desktop.features.settings

/** A pending enrollment awaiting approval, with its SAS words. */
data class PendingApprovalUi(
    val enrollmentId: String,
    val displayName: String,
    val platform: String,
    val sasWords: List<String>,
)
