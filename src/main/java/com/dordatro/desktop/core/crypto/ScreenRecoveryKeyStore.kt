/*
 * Keeps raw 32-byte recovery private keys in a SecretStore, keyed by organization, brain and
 * version, together with each version's key id and a pointer to the current version. store checks
 * the private key against the public info before it writes anything. It can leave the new version
 * pending, and activate later moves the pointer onto it once the stored key id matches.
 * usePrivateKey passes the key to a callback only for the current version and only when both the
 * stored key id and the re-derived key id match. Byte copies read from the store are zeroed
 * afterwards.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.getBytes
import com.dordatro.desktop.core.security.putBytes

import java.security.MessageDigest

class ScreenRecoveryKeyStore(
  private val secretStore: SecretStore,
) {
  fun store(
    publicInfo: ScreenRecoveryPublicInfo,
    privateKey: ByteArray,
    makeCurrent: Boolean = true,
  ) {
    // Key versions start at 1, so a version of zero or below is never stored.
    require(privateKey.size == 32)
    require(publicInfo.keyVersion > 0L)
    // Deriving the public key and key id from the private key rejects a key that does not belong
    // to publicInfo before any write.
    val derivedPublicKey = HpkeDeviceKeyWrap.derivePublicKey(privateKey)
    require(MessageDigest.isEqual(derivedPublicKey, publicInfo.publicKey))
    require(MessageDigest.isEqual(ScreenRecoveryV1.deriveKeyIdBytes(derivedPublicKey), publicInfo.keyId))
    val organizationId = publicInfo.organizationId
    val brainId = publicInfo.brainId
    ScreenSecretIndex.registerRecoveryVersion(secretStore, organizationId, brainId, publicInfo.keyVersion)
    secretStore.putBytes(
      key = alias(organizationId, brainId, publicInfo.keyVersion),
      value = privateKey,
    )
    secretStore.putBytes(
      key = keyIdAlias(organizationId, brainId, publicInfo.keyVersion),
      value = publicInfo.keyId,
    )
    // With makeCurrent false the version is stored but pending until activate points the current
    // version at it.
    if (makeCurrent) {
      secretStore.put(
        key = currentVersionAlias(organizationId, brainId),
        value = publicInfo.keyVersion.toString(),
      )
    }
  }

  fun activate(publicInfo: ScreenRecoveryPublicInfo) {
    val organizationId = publicInfo.organizationId
    val brainId = publicInfo.brainId
    // This fails if store never wrote a key id for this version.
    val storedKeyId = secretStore.getBytes(keyIdAlias(organizationId, brainId, publicInfo.keyVersion))
      ?: error("pending screen recovery key is unavailable")
    try {
      require(MessageDigest.isEqual(storedKeyId, publicInfo.keyId))
    } finally {
      storedKeyId.fill(0)
    }
    // The private key itself must still be present, not just its key id.
    require(secretStore.get(alias(organizationId, brainId, publicInfo.keyVersion)) != null)
    secretStore.put(currentVersionAlias(organizationId, brainId), publicInfo.keyVersion.toString())
  }

  fun deleteVersion(organizationId: OrganizationId, brainId: BrainId, version: Long) {
    // A missing or unparseable pointer reads as null, which never equals a Long, so deletion then
    // goes ahead.
    require(secretStore.get(currentVersionAlias(organizationId, brainId))?.toLongOrNull() != version) {
      "current screen recovery key cannot be deleted"
    }
    secretStore.delete(alias(organizationId, brainId, version))
    secretStore.delete(keyIdAlias(organizationId, brainId, version))
  }

  fun <T> usePrivateKey(
    organizationId: OrganizationId,
    brainId: BrainId,
    expectedVersion: Long,
    expectedKeyId: ByteArray,
    block: (ByteArray) -> T,
  ): T? {
    require(expectedVersion > 0L)
    // A version that is stored but not current returns null, so older keys cannot be used here.
    val current = secretStore.get(currentVersionAlias(organizationId, brainId))?.toLongOrNull()
    if (current != expectedVersion) {
      return null
    }
    val storedKeyId = secretStore.getBytes(keyIdAlias(organizationId, brainId, expectedVersion)) ?: return null
    try {
      if (!MessageDigest.isEqual(storedKeyId, expectedKeyId)) {
        return null
      }
    } finally {
      storedKeyId.fill(0)
    }
    // The private key entry is checked on its own below, because it could differ from the stored
    // key id.
    val privateKey = secretStore.getBytes(alias(organizationId, brainId, expectedVersion)) ?: return null
    try {
      val publicKey = HpkeDeviceKeyWrap.derivePublicKey(privateKey)
      if (!MessageDigest.isEqual(ScreenRecoveryV1.deriveKeyIdBytes(publicKey), expectedKeyId)) {
        return null
      }
      // privateKey is zeroed once block returns, so block must not keep the array.
      return block(privateKey)
    } finally {
      privateKey.fill(0)
    }
  }

  fun delete(organizationId: OrganizationId, brainId: BrainId) {
    ScreenSecretIndex.deleteRecovery(secretStore, organizationId, brainId)
  }

  companion object {
    /**
     * Version 3 gives "team.screen-recovery.v1.<org>.<brain>.3.x25519.raw". The key id alias
     * differs only in its last segment.
     */
    fun alias(organizationId: OrganizationId, brainId: BrainId, version: Long): String =
      "team.screen-recovery.v1.${organizationId.value}.${brainId.value}.$version.x25519.raw"

    fun keyIdAlias(organizationId: OrganizationId, brainId: BrainId, version: Long): String =
      "team.screen-recovery.v1.${organizationId.value}.${brainId.value}.$version.key-id"

    fun currentVersionAlias(organizationId: OrganizationId, brainId: BrainId): String =
      "team.screen-recovery.v1.${organizationId.value}.${brainId.value}.current-version"
  }
}
