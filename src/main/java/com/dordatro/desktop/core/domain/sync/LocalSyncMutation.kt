/*
 * One local entity change for sync, with its payload bytes and the blob ids it depends on, which
 * default to none.
 */
package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.BlobId

class LocalSyncMutation(
    val entityType: SyncEntityType,
    val entityId: String,
    val operation: SyncOperation,
    val stream: SyncStream,
    val resourceVersion: Int,
    val payload: ByteArray,
    val dependsOnBlobIds: List<BlobId> = emptyList(),
)
