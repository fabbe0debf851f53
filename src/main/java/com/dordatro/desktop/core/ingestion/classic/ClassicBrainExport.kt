package com.dordatro.desktop.core.ingestion.classic

/** One brain's portion of the export: its name and the file paths it indexed. */
data class ClassicBrainExport(
    val name: String,
    val paths: List<String>,
)
