/*
 * Describes an encrypted snapshot blob for one stream of a sync space: the server sequence it
 * starts from, its key epoch, ciphertext and manifest hashes, size, publisher and covered entity
 * types.
 */
package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

class SnapshotDescriptorV1(
    val syncSpaceId: SyncSpaceId,
    val stream: SyncStream,
    val baseServerSeq: Long,
    val resourceCount: Long,
    val snapshotBlobId: BlobId,
    val keyEpoch: KeyEpoch,
    val ciphertextSha256: ByteArray,
    val ciphertextSize: Long,
    val manifestSha256: ByteArray,
    val publisherDeviceId: DeviceId,
    val supportedEntityTypes: Set<SyncEntityType>,
)
