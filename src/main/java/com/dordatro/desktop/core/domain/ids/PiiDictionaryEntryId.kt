/*
 * Dictionary entry ids wrap any string; nothing checks its format.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/** A personal-dictionary entry identifier. */
@JvmInline
value class PiiDictionaryEntryId(val value: String) {
    companion object {
        /**
         * New ids come from UUID.randomUUID().
         */
        fun random(): PiiDictionaryEntryId = PiiDictionaryEntryId(UUID.randomUUID().toString())
    }
}
