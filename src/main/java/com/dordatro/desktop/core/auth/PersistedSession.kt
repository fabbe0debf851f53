package com.dordatro.desktop.core.auth

import kotlinx.serialization.Serializable

/**
 * Versioned, minimal representation of a persisted session: the refresh token plus the
 * identity. [version] defaults to [CURRENT_VERSION] when absent from the stored data.
 */
@Serializable
internal data class PersistedSession(
    val version: Int = CURRENT_VERSION,
    val refreshToken: String,
    val subject: String,
    val sessionId: String? = null,
    val organizationId: String? = null,
    val displayName: String? = null,
    val displayEmail: String? = null,
) {
    /**
     * Assembled from [subject] and whatever display fields are present; null when the
     * resulting identity is empty.
     */
    fun identity(): AccountIdentity? =
        AccountIdentity(subject, displayName, displayEmail).takeUnless { it.isEmpty }

    /**
     * Because [version] defaults to this constant, stored data with no version field decodes as
     * the current version, so raising it relabels such data too.
     */
    companion object {

        /** Schema version written for newly persisted sessions. */
        const val CURRENT_VERSION = 2
    }
}
