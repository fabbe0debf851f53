package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/**
 * A default sort: a column index plus direction.
 */
@Serializable
data class DefaultSort(val column: Int, val descending: Boolean)
