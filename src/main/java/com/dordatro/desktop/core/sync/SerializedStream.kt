package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.sync.dto.SnapshotResourceV1

/** Serialized snapshot resources plus the blob ids they reference. */
class SerializedStream(
    val resources: List<SnapshotResourceV1>,
    val referencedBlobIds: Set<BlobId>,
)
