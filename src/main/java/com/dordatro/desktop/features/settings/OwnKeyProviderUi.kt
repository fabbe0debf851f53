package com.dordatro.desktop.features.settings

/**
 * One provider entry for the connection card; `keySaved` tells whether a key is stored for it.
 */
data class OwnKeyProviderUi(
    val id: String,
    val displayName: String,
    val keySaved: Boolean,
    val keyConsoleUrl: String?,
    val isCustom: Boolean,
)
