/*
 * Carries the facts about a recovery key that are read from its package: format version, public
 * key bytes, key id, owning organization, sync space and creation time.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.team.OrgRecoveryKeyId
import com.dordatro.desktop.core.domain.ids.OrganizationId

class OrgRecoveryPublicInfo(
    val formatVersion: Int,
    val publicKey: ByteArray,
    val keyId: OrgRecoveryKeyId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val createdAtMillis: Long,
)
