package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.BlobId

/** The set of BlobIds referenced by a sync stream as of [baseServerSeq]. */
class BlobReferenceManifestV1(
    val syncSpaceId: String,
    val stream: SyncStream,
    val baseServerSeq: Long,
    val blobIds: Set<BlobId>,
)
