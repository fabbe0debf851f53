/*
 * Principal ids typed over a plain string.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/** A principal identifier. */
@JvmInline
value class PrincipalId(val value: String) {
    companion object {
        /**
         * Collisions between calls are negligibly likely.
         */
        fun random(): PrincipalId = PrincipalId(UUID.randomUUID().toString())
    }
}
