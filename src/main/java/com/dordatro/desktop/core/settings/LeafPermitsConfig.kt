/*
 * Serializable settings with four integer fields, each defaulting to one or two when absent.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class LeafPermitsConfig(
    val searchBranch: Int = 1,
    val rawRead: Int = 2,
    val structure: Int = 2,
    val metadata: Int = 1,
)
