/*
 * Typed wrapper over a sync space ID string; random() mints a fresh random UUID string.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class SyncSpaceId(val value: String) {
    companion object {
        fun random(): SyncSpaceId = SyncSpaceId(UUID.randomUUID().toString())
    }
}
