package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.DocumentId

/** Target of a progress row. */
data class ProgressTarget(
    val documentId: DocumentId,
    val displayName: String,
) {
    // The display name is kept out of the string form.
    override fun toString(): String = "ProgressTarget(${documentId.value})"
}
