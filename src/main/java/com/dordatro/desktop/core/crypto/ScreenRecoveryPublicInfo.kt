/*
 * Holds the public details returned with a restored value: format version, public key with its id
 * and version, organization, sync space and brain ids, and creation time.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

class ScreenRecoveryPublicInfo(
  val formatVersion: Int,
  val publicKey: ByteArray,
  val keyId: ByteArray,
  val keyVersion: Long,
  val organizationId: OrganizationId,
  val syncSpaceId: SyncSpaceId,
  val brainId: BrainId,
  val createdAtMillis: Long,
)
