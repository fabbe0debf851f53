/*
 * Accepts any string unchecked; random() produces the text of a random UUID.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class DocumentChunkId(val value: String) {

    companion object {
        fun random(): DocumentChunkId = DocumentChunkId(UUID.randomUUID().toString())
    }
}
