/*
 * Enrollment ids as a typed, unvalidated string.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/** An enrollment identifier. */
@JvmInline
value class EnrollmentId(val value: String) {
    companion object {
        /**
         * Mints from a random version-4 UUID.
         */
        fun random(): EnrollmentId = EnrollmentId(UUID.randomUUID().toString())
    }
}
