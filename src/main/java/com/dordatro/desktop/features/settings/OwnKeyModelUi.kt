package com.dordatro.desktop.features.settings

/**
 * A model entry for the connection card; `ineligible` marks a model that exists but cannot be
 * offered for this provider.
 */
data class OwnKeyModelUi(
    val id: String,
    val name: String,
    val ineligible: Boolean,
)
