/*
 * A serializable chat tip pairing an id with its text.
 */
package com.dordatro.desktop.core.product

import kotlinx.serialization.Serializable

@Serializable
data class ChatTip(
    val id: String,
    val text: String,
)
