/*
 * Holds a serializable prompt record and a fixed set of three known prompt ids.
 */
package com.dordatro.desktop.core.product

import kotlinx.serialization.Serializable

@Serializable
data class JobPrompt(
    val id: String,
    val title: String,
    val description: String,
    val prompt: String,
) {
    companion object {
        /**
         * The constructor never checks id against this set.
         */
        val IDS = setOf("brief", "compare", "table")
    }
}
