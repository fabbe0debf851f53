package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/**
 * The stable personal identity anchor, generated as a random pseudonymous ID.
 */
@JvmInline
value class PersonalIdentityId(val value: String) {
    companion object {
        /**
         * A fresh random UUID per call, so it carries no personal data.
         */
        fun random(): PersonalIdentityId = PersonalIdentityId(UUID.randomUUID().toString())
    }
}
