/*
 * Serializable record tying a phrase to a handle and a ReferentSource.
 */
package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedReferent(
    val phrase: String,
    val handle: String,
    val via: ReferentSource,
)
