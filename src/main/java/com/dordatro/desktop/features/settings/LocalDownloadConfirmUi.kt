package com.dordatro.desktop.features.settings

/**
 * What the confirm step shows for a model the person has picked but not yet downloaded.
 */
data class LocalDownloadConfirmUi(
    /** The person-facing name. */
    val modelName: String,
    /** The download size in bytes. */
    val bytes: Long,
)
