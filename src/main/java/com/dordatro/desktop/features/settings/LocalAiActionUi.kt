package com.dordatro.desktop.features.settings

/** One button in the Local AI row. */
internal data class LocalAiActionUi(
    val label: String,
    val action: AiSettingsAction,
)
