/*
 * Performs the operations on one device's copy of the organization recovery private key: offline
 * package export, verify and import through the package codec, and wrapping or installing the key
 * for other devices. The key store lends the key only inside usePrivateKey callbacks; a null
 * result means no key is held, which export reports as NoMaterialOnThisDevice and wrapping as an
 * exception. Wrapping on the authority device and installing on the target both derive their HPKE
 * context from deviceWrapContext, so both sides must pass the same organization, key version, key
 * id and target device.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.crypto.CanonicalTranscriptWriter
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.crypto.OrgRecoveryRestoreOutcome
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

class TeamRecoveryAuthorityManager(
    private val packages: OrgRecoveryPackageCodec,
    private val keyStore: OrgRecoveryKeyStore,
    private val identities: DeviceIdentityStore,
) {
    fun exportOfflinePackage(
        organizationId: OrganizationId,
        syncSpaceId: SyncSpaceId,
        createdAtMillis: Long,
    ): RecoveryExportOutcome {
        // The lambda never returns null, so a null here comes from usePrivateKey finding no key
        // for this organization and maps to NoMaterialOnThisDevice instead of failing.
        return keyStore.usePrivateKey(organizationId) { privateKey ->
            RecoveryExportOutcome.Exported(
                packages.exportExisting(
                    privateKey = privateKey,
                    organizationId = organizationId,
                    syncSpaceId = syncSpaceId,
                    createdAtMillis = createdAtMillis,
                ),
            )
        } ?: RecoveryExportOutcome.NoMaterialOnThisDevice
    }

    /** Verifies an offline recovery package against the recovery code and expected ids. */
    fun verifyOfflinePackage(
        packageBytes: ByteArray,
        recoveryCode: String,
        organizationId: OrganizationId,
        syncSpaceId: SyncSpaceId,
    ): OrgRecoveryRestoreOutcome<Unit> = packages.verify(
        packageBytes = packageBytes,
        recoveryCode = recoveryCode,
        expectedOrganizationId = organizationId,
        expectedSyncSpaceId = syncSpaceId,
    )

    /**
     * Explicitly disclosed import path. The restored private key is handed to the
     * key store from the callback of the package codec.
     */
    fun importOfflinePackage(
        packageBytes: ByteArray,
        recoveryCode: String,
        organizationId: OrganizationId,
        syncSpaceId: SyncSpaceId,
        disclosureAcknowledged: Boolean,
    ): RecoveryCapabilityImportOutcome {
        // Nothing is parsed or restored until the caller confirms the disclosure.
        if (!disclosureAcknowledged) return RecoveryCapabilityImportOutcome.DisclosureRequired
        // The codec gets the expected ids, and the key store write runs from its callback;
        // Restored becomes Installed, and Failed becomes Refused carrying the codec's error.
        return when (val restored = packages.restore(
            packageBytes = packageBytes,
            recoveryCode = recoveryCode,
            expectedOrganizationId = organizationId,
            expectedSyncSpaceId = syncSpaceId,
            usePrivateKey = { privateKey -> keyStore.store(organizationId, privateKey) },
        )) {
            is OrgRecoveryRestoreOutcome.Restored -> RecoveryCapabilityImportOutcome.Installed
            is OrgRecoveryRestoreOutcome.Failed -> RecoveryCapabilityImportOutcome.Refused(restored.error)
        }
    }

    /**
     * HPKE-encrypts this device's organization private key to the target's X25519 public key under
     * the context below; throws when no key is held for the organization.
     */
    fun wrapForApprovedDevice(
        organizationId: OrganizationId,
        recoveryKeyVersion: Long,
        recoveryKeyId: ByteArray,
        targetDeviceId: DeviceId,
        targetX25519PublicKey: ByteArray,
    ): ByteArray = keyStore.usePrivateKey(organizationId) { privateKey ->
        HpkeDeviceKeyWrap.wrap(
            recipientPublicKey = targetX25519PublicKey,
            privateKey,
            deviceWrapContext(organizationId, recoveryKeyVersion, recoveryKeyId, targetDeviceId),
        )
    } ?: throw IllegalArgumentException("recovery capability is unavailable")

    fun installApprovedDeviceWrap(
        organizationId: OrganizationId,
        recoveryKeyVersion: Long,
        recoveryKeyId: ByteArray,
        targetDeviceId: DeviceId,
        wrappedCapability: ByteArray,
    ) {
        val identity = identities.current() ?: throw IllegalArgumentException("device identity unavailable")
        // Only the addressed device may install the wrap, which also makes the context built next
        // use this device's own id.
        require(identity.deviceId == targetDeviceId) { "recovery wrap is addressed to another device" }
        // The context must equal the one wrapForApprovedDevice built from the same four values for
        // this ciphertext to unwrap.
        val recipientPrivateKey = identities.unwrapKey(
            wrapped = wrappedCapability,
            contextInfo = deviceWrapContext(organizationId, recoveryKeyVersion, recoveryKeyId, targetDeviceId),
        )
        try {
            keyStore.store(organizationId, recipientPrivateKey)
        } finally {
            // Zeroes the unwrapped key once store returns or throws.
            recipientPrivateKey.fill(0)
        }
    }

    /**
     * Writes the label, then version 1 as u32, the organization UUID, key version as i64, key id
     * bytes and target device UUID, in that order; changing any field or its order changes the
     * context, so existing wraps would no longer unwrap.
     */
    internal fun deviceWrapContext(
        organizationId: OrganizationId,
        recoveryKeyVersion: Long,
        recoveryKeyId: ByteArray,
        targetDeviceId: DeviceId,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-ORG-RECOVERY-AUTHORITY-DEVICE-WRAP-V1")
        .u32(1)
        .uuid(organizationId.value)
        .i64(recoveryKeyVersion)
        .bytes(recoveryKeyId)
        .uuid(targetDeviceId.value)
        .toByteArray()
}
