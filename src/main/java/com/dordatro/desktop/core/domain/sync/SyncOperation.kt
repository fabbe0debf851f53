/*
 * Maps the upsert and tombstone operations to codes 1 and 2; any other code decodes to null.
 */
package com.dordatro.desktop.core.domain.sync

// Wire `operation` code.
enum class SyncOperation(val code: Int) {
    UPSERT(1),
    TOMBSTONE(2);

    companion object {
        fun fromCode(code: Int): SyncOperation? = entries.firstOrNull { it.code == code }
    }
}
