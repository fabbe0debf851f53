package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.sync.DeviceGlobalState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.getBytes
import com.dordatro.desktop.core.security.putBytes

/**
 * The single source of truth for this install's hybrid identity. It wraps a
 * [SecretStore] (private keys) and a [DeviceIdentityRecords] (public material +
 * metadata), and exposes exactly the surface: ensure/load the identity, sign,
 * unwrap, clear.
 *
 * Private key material is cached after the first access, but the cache is an
 * optimization only: any cache miss falls back to the SecretStore.
 * Clearing removes both the cache contents and the SecretStore entries.
 */
class DeviceIdentityStore(
    private val secretStore: SecretStore,
    private val records: DeviceIdentityRecords,
    /**
     * Reads this machine's stable fingerprint, only to detect a copied identity
     * (see [binding]). [MachineFingerprint.none] (the default) keeps detection dormant.
     */
    private val machineFingerprint: MachineFingerprint = MachineFingerprint.None,
    private val logger: Logger? = null,
) {
    /** Last-read cache. A miss re-reads the SecretStore; a mismatched device id is treated as a miss. */
    @Volatile private var cachedX25519: CachedKey? = null
    @Volatile private var cachedEd25519: CachedKey? = null
    @Volatile private var cachedBinding: IdentityBinding? = null

    private class CachedKey(
        val deviceId: DeviceId,
        val bytes: ByteArray,
    )

    /** The public identity if this install has one, else null (never generates). */
    fun current(): DeviceIdentity? = records.load()

    /** The install's identity, generating and persisting it on first run. */
    fun ensureIdentity(): DeviceIdentity = records.load() ?: create()

    /**
     * Whether the stored identity belongs to this machine or was copied here (see
     * [IdentityBinding]). Detection is dormant without a [MachineFingerprint] provider.
     */
    fun binding(): IdentityBinding =
        cachedBinding ?: computeBinding().also {
            // UNKNOWN is not cached so a later call can still resolve it.
            if (it != IdentityBinding.UNKNOWN) cachedBinding = it
        }

    private fun computeBinding(): IdentityBinding {
        // The fingerprint is read only when an identity record exists. With no identity, current
        // stays null and the result is UNKNOWN.
        val current = if (records.load() == null) null else machineFingerprint.current()
        val stored = records.machineFingerprint()
        return when {
            current == null -> IdentityBinding.UNKNOWN
            // A stored fingerprint that is null never means COPIED. An identity with no recorded
            // home resolves to HOME until learnHomeMachine records one.
            stored != null && stored != current -> IdentityBinding.COPIED
            else -> IdentityBinding.HOME
        }
    }

    /**
     * Adopts the current machine as home when an identity already exists but no home
     * fingerprint was recorded (a create records home itself). No-op without a
     * provider or an identity. Returns whether an adoption happened.
     */
    fun learnHomeMachine(): Boolean {
        // Adoption only fills an empty slot. It never overwrites a recorded home, so a copied
        // install cannot adopt the new machine this way.
        if (records.load() == null || records.machineFingerprint() != null) return false
        val fp = machineFingerprint.current() ?: return false
        records.saveMachineFingerprint(fp)
        // Dropped so the next binding() call compares against the fingerprint just saved.
        cachedBinding = null
        return true
    }

    /**
     * The explicit path for a [IdentityBinding.COPIED] install: discards the copied
     * identity and generates a fresh one. Returns the new identity, or null if there
     * is nothing copied to replace.
     */
    fun replaceCopiedIdentity(): DeviceIdentity? {
        // HOME and UNKNOWN both return null here. Only a positive copy detection discards the
        // existing identity.
        if (binding() != IdentityBinding.COPIED) return null
        logger?.info("device_identity_replaced_after_copy")
        return create()
    }

    /** The device's global kill-state. */
    fun globalState(): DeviceGlobalState = records.globalState()

    /** Whether this device's global state is [DeviceGlobalState.ACTIVE]. */
    fun isGloballyActive(): Boolean = records.globalState() == DeviceGlobalState.ACTIVE

    /** The owner has revoked this whole device. */
    fun revokeGloballyByOwner() {
        records.setGlobalState(DeviceGlobalState.REVOKED_BY_OWNER)
    }

    /** Generates and persists a new identity, replacing any existing one. */
    fun create(): DeviceIdentity {
        // Key aliases contain the device id, so the old keys must be deleted while the old id is
        // still known. Otherwise they would stay orphaned in the SecretStore.
        records.load()?.let { removePrivateKeys(it.deviceId) }
        val deviceId = DeviceId.random()
        val x25519 = HpkeDeviceKeyWrap.generateKeyPair()
        val ed25519 = Ed25519.generateKeyPair()

        secretStore.putBytes(x25519Alias(deviceId), x25519.privateKey)
        secretStore.putBytes(ed25519Alias(deviceId), ed25519.private.encoded)

        // The cache is seeded with the new keys, so the first sign or unwrap does not re-read the
        // SecretStore.
        cachedX25519 = CachedKey(deviceId, x25519.privateKey)
        cachedEd25519 = CachedKey(deviceId, ed25519.private.encoded)

        val identity = DeviceIdentity(
            deviceId = deviceId,
            x25519PublicKey = x25519.publicKey,
            ed25519PublicKey = Ed25519.rawPublicKey(ed25519),
        )
        // The record is saved only after both private keys are stored, so load() never sees the
        // new identity before its keys exist.
        records.save(identity)

        machineFingerprint.current()?.let(records::saveMachineFingerprint)
        // The identity and its home fingerprint changed, so any cached COPIED or HOME verdict is
        // stale.
        cachedBinding = null
        return identity
    }

    /** Ed25519 sign with this device's identity key. */
    fun sign(message: ByteArray): ByteArray {
        val identity = requireIdentity()
        // A key cached for an earlier device id is treated as a miss and re-read under the current
        // id's alias.
        // Copied under the lock, so a concurrent clearCachedPrivateKeys cannot zero it mid-use.
        val key = synchronized(this) {
            val cached = cachedEd25519?.takeIf { it.deviceId == identity.deviceId }
            (cached?.bytes
                ?: secretStore.getBytes(ed25519Alias(identity.deviceId))
                    ?.also { cachedEd25519 = CachedKey(identity.deviceId, it) })?.copyOf()
        } ?: throw MissingDeviceKeyException("ed25519 private key missing")
        return Ed25519.sign(key, message)
    }

    /** Unwraps a wrapped key for this device with [contextInfo]. */
    fun unwrapKey(wrapped: ByteArray, contextInfo: ByteArray): ByteArray {
        val identity = requireIdentity()
        val privateKey = synchronized(this) {
            val cached = cachedX25519?.takeIf { it.deviceId == identity.deviceId }
            (cached?.bytes
                ?: secretStore.getBytes(x25519Alias(identity.deviceId))
                    ?.also { cachedX25519 = CachedKey(identity.deviceId, it) })?.copyOf()
        } ?: throw MissingDeviceKeyException("x25519 private key missing")
        return HpkeDeviceKeyWrap.unwrap(privateKey, wrapped, contextInfo)
    }

    /** Removes this device's private keys and identity record. */
    fun clear() {
        // Key deletion needs the device id from the record, so it must run before records.clear().
        records.load()?.let { removePrivateKeys(it.deviceId) }
        records.clear()
        cachedBinding = null
    }

    fun clearCachedPrivateKeys() {
        synchronized(this) {
            // The cached arrays are zeroed in place before the references are dropped.
            cachedX25519?.bytes?.fill(0)
            cachedEd25519?.bytes?.fill(0)
            cachedX25519 = null
            cachedEd25519 = null
        }
    }

    // --- internals ---

    private fun requireIdentity(): DeviceIdentity =
        records.load() ?: throw MissingDeviceKeyException("no device identity")

    private fun removePrivateKeys(deviceId: DeviceId) {
        clearCachedPrivateKeys()
        secretStore.delete(x25519Alias(deviceId))
        secretStore.delete(ed25519Alias(deviceId))
    }

    companion object {
        /**
         * Both aliases embed the device id, so keys of different identities never share an entry.
         * Changing either format leaves keys stored under the old aliases unreachable.
         */
        private fun x25519Alias(deviceId: DeviceId) = "sync.device.v1.${deviceId.value}.x25519.raw"
        private fun ed25519Alias(deviceId: DeviceId) = "sync.device.v1.${deviceId.value}.ed25519.pkcs8"
    }
}
