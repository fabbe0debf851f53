package com.dordatro.desktop.features.settings

/**
 * One model as the Local-only block presents it.
 *
 * The person sees a name, a one-line summary, and how heavy to expect it to be.
 */
data class LocalModelChoiceUi(
    /** The model's id. */
    val id: String,
    val displayName: String,
    val summary: String,
    /** The on-disk size, for the weight line. */
    val sizeBytes: Long,
    /** Whether this is the recommended model. */
    val recommended: Boolean,
    /** Whether this model fits free memory comfortably. */
    val comfortable: Boolean,
)
