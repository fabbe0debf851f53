package com.dordatro.desktop.core.update

/** The parsed payload of an update manifest. */
data class ParsedManifest(
    val version: AppVersion,
    val notes: String,
    val artifacts: Map<String, UpdateArtifact>,
    /** The version Microsoft Store serves, or null when absent. */
    val windowsStoreVersion: AppVersion? = null,
)
