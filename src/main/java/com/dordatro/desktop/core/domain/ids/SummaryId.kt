/*
 * Summary ids; the wrapped string carries no validation.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/** A summary identifier. */
@JvmInline
value class SummaryId(val value: String) {
    companion object {
        /**
         * Generated from a random version-4 UUID.
         */
        fun random(): SummaryId = SummaryId(UUID.randomUUID().toString())
    }
}
