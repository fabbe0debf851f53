/*
 * Inline wrapper over a string id; random() draws a fresh random UUID.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class BlobId(val value: String) {

    companion object {
        fun random(): BlobId = BlobId(UUID.randomUUID().toString())
    }
}
