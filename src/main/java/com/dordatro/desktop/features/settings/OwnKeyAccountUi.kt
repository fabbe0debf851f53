package com.dordatro.desktop.features.settings

/**
 * One cloud account as the Bring-your-own-key rows present it.
 *
 * Display fields are resolved here so the section stays a dumb renderer. The key itself is never among them.
 */
data class OwnKeyAccountUi(
    /** The account's id. */
    val id: String,
    /** Brand name only. */
    val displayName: String,
    /** The account's monogram for its tile. */
    val mark: String,
    /** This account's own key is stored. */
    val keySaved: Boolean,
    /** The model answers run on, or null. */
    val modelName: String?,
    /** Whether this account is in use. */
    val inUse: Boolean,
)
