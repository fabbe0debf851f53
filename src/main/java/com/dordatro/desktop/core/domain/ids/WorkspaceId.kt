/*
 * Typed wrapper over a workspace ID string; random() mints a fresh random UUID string.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class WorkspaceId(val value: String) {
    companion object {
        fun random(): WorkspaceId = WorkspaceId(UUID.randomUUID().toString())
    }
}
