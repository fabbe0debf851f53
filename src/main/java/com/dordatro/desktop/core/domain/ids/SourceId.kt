/*
 * Source ids, an inline wrapper around a raw string.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/** A knowledge source identifier. */
@JvmInline
value class SourceId(val value: String) {
    companion object {
        /**
         * Random UUID text, 36 characters.
         */
        fun random(): SourceId = SourceId(UUID.randomUUID().toString())
    }
}
