/*
 * Keeps one raw X25519 private key per organization in a SecretStore, under an alias built from
 * the organization id. The key is handed to callers only inside a block.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.getBytes
import com.dordatro.desktop.core.security.putBytes

class OrgRecoveryKeyStore(
    private val secretStore: SecretStore,
) {
    fun store(
        organizationId: OrganizationId,
        privateKey: ByteArray,
    ) {
        // Keys of any other length fail with IllegalArgumentException before anything is stored.
        require(privateKey.size == 32) { "raw X25519 private key must be 32 bytes" }
        secretStore.putBytes(alias(organizationId), privateKey)
    }

    fun exists(organizationId: OrganizationId): Boolean = secretStore.get(alias(organizationId)) != null

    // The key bytes are wiped once the block returns.
    fun <T> usePrivateKey(
        organizationId: OrganizationId,
        block: (ByteArray) -> T,
    ): T? {
        // A missing key returns null without running the block. Null can also come back when a
        // nullable T is returned by the block.
        val privateKey = secretStore.getBytes(alias(organizationId)) ?: return null
        return try {
            block(privateKey)
        } finally {
            privateKey.fill(0)
        }
    }

    fun delete(organizationId: OrganizationId) {
        secretStore.delete(alias(organizationId))
    }

    companion object {
        /**
         * Each organization gets its own entry; for example, id abc maps to
         * team.orgrecovery.v1.abc.x25519.raw.
         */
        fun alias(organizationId: OrganizationId): String = "team.orgrecovery.v1.${organizationId.value}.x25519.raw"
    }
}
