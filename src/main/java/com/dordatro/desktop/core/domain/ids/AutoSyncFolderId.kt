/*
 * Accepts any string unchecked; random() yields a random UUID's 36-character text.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class AutoSyncFolderId(val value: String) {

    companion object {
        fun random(): AutoSyncFolderId = AutoSyncFolderId(UUID.randomUUID().toString())
    }
}
