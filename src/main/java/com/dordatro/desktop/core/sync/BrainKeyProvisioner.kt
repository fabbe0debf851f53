/*
 * Creates a brain's key and hands it to peer devices. First it registers the brain with the sync
 * server to learn the current epoch. If the key manager has no current epoch for the stream, it
 * makes a random 32-byte key and installs it. Then it HPKE-wraps the stored key for each eligible
 * peer device and uploads all the wraps in one batch. One access token is fetched up front and
 * reused for registration, device listing and upload. Key arrays held here are zero-filled once
 * they are no longer needed.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KeyWrapUploadDto
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import java.security.SecureRandom
import java.util.Base64

/**
 * Creates a brain's local encryption key and delivers per-device wraps of it to peer devices.
 *
 * Calling it on a brain that already has a local key installs no new key.
 */
class BrainKeyProvisioner(
    private val keyManager: SqlDelightKeyManager,
    private val sessionProvider: DeviceSessionProvider,
    private val syncClient: KtorSyncClient,
    private val controlClient: KtorControlPlaneClient,
    private val logger: Logger,
) {
    /**
     * Ensure [stream] has a local brain key and per-device wraps for every peer key-wrap target.
     * Returns the brain's current epoch as reported by the server.
     */
    suspend fun provision(stream: SyncStream.Brain): KeyEpoch {
        val token = sessionProvider.accessToken()
        val registration = syncClient.registerBrain(token, stream.brainId.value)
        // The epoch is the one the server reports at registration, converted to a Long, and it is
        // used for both the local install and the wraps.
        val epoch = KeyEpoch(registration.currentEpoch.toLong())

        // A null current epoch means no local key exists yet; an existing key is left in place, so
        // repeat calls never replace it.
        if (keyManager.currentEpoch(stream) == null) {
            val key = ByteArray(RAW_KEY_BYTES).also { SecureRandom().nextBytes(it) }
            keyManager.installKey(stream, epoch, key, current = true)
            // Clears this buffer after the install so the raw key bytes do not stay in this array.
            key.fill(0)
        }

        // Runs on every call, even when the key already existed, so devices that became eligible
        // later still receive a wrap.
        wrapForActivePeers(stream, epoch, token)
        logger.info("brain_key_provisioned", "epoch" to epoch.value)
        return epoch
    }

    private suspend fun wrapForActivePeers(
        stream: SyncStream.Brain,
        epoch: KeyEpoch,
        token: String,
    ) {
        // A peer qualifies only if it is a key-wrap target, is not this device, and has an X25519
        // public key.
        val keyHolders = controlClient.listDevices(token).devices.filter {
            it.isKeyWrapTarget() && !it.isSelf && it.x25519PublicKey != null
        }
        // With no eligible peers, the key is not loaded and nothing is uploaded.
        if (keyHolders.isEmpty()) return

        val key = keyManager.keyFor(stream, epoch)
        val wraps = keyHolders.map { peer ->
            val deviceId = com.dordatro.desktop.core.domain.ids.DeviceId(peer.deviceId)
            // The context binds each wrap to the BRAIN scope, this brain's UUID, the epoch and the
            // target device, so a wrap is tied to one recipient and one epoch.
            val context = ProtocolV1Transcripts.keyWrapContext(
                scope = com.dordatro.desktop.core.domain.sync.KeyScope.BRAIN,
                scopeUuid = stream.brainId.value,
                epoch = epoch,
                targetDeviceId = deviceId,
            )
            // The public key is base64url text. The filter above already dropped null keys, so
            // checkNotNull does not trip here.
            val recipientKey = Base64.getUrlDecoder().decode(checkNotNull(peer.x25519PublicKey))
            val wrapped = HpkeDeviceKeyWrap.wrap(
                recipientPublicKey = recipientKey,
                secret = key,
                contextInfo = context,
            )
            KeyWrapUploadDto(
                scopeKind = "BRAIN",
                scopeId = stream.brainId.value,
                epoch = epoch.value.toString(),
                targetDeviceId = deviceId.value,
                wrappedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(wrapped),
                wrapAlgorithmVersion = 1,
            )
        }
        // Zeroed once every wrap has been built, because the upload needs only the wrapped copies.
        key.fill(0)
        controlClient.uploadKeyWraps(token, wraps)
        logger.info("brain_key_wraps_delivered", "peers" to keyHolders.size)
    }

    private companion object {
        /** Length in bytes of a freshly minted brain key. */
        const val RAW_KEY_BYTES = 32
    }
}
