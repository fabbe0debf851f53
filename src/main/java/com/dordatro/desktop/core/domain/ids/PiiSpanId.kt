/*
 * Span ids stay distinct from other string ids.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/** A PII span identifier. */
@JvmInline
value class PiiSpanId(val value: String) {
    companion object {
        /**
         * Random version-4 UUID, hyphenated text.
         */
        fun random(): PiiSpanId = PiiSpanId(UUID.randomUUID().toString())
    }
}
