/*
 * Revokes another device of this workspace on the control plane, then rotates every current key
 * scope to a fresh key. revoke reads the sync profile and the local identity, signs a revoke
 * transcript and submits it. It then hands the same access token to rotateAllScopes. For each
 * scope, rotateAllScopes advances the epoch on the server, installs a new random key locally and
 * HPKE-wraps it for each target device chosen by targetsForScope. It uploads all wraps in batches
 * only after every scope is processed.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.AdvanceEpochRequestDto
import com.dordatro.desktop.core.network.sync.DeviceListEntryDto
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KeyWrapUploadDto
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.RevokeDeviceRequestDto
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.security.SecureRandom
import java.time.Clock
import java.util.Base64
import java.util.UUID

class RevokeDeviceUseCase(
    private val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: WorkspaceId,
    private val keyManager: KeyManager,
    private val identityStore: DeviceIdentityStore,
    private val client: KtorControlPlaneClient,
    private val sessionProvider: DeviceSessionProvider,
    private val clock: Clock,
    private val logger: Logger,
) {
    private companion object {
        /**
         * Length of the random key generated for each scope on each rotation.
         */
        const val KEY_BYTES = 32
        /**
         * Upper bound on wraps per upload call; for example, 600 wraps are sent as chunks of 256,
         * 256 and 88.
         */
        const val WRAP_BATCH_MAX = 256
        /**
         * Signatures and wrapped keys are encoded as URL-safe Base64 without padding.
         */
        val base64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    }

    suspend fun revoke(targetDeviceId: DeviceId): Result {
        // executeAsOne throws unless exactly one profile row exists for this workspace.
        val profile = globalDatabase.syncProfileQueries.selectProfile(workspaceId.value).executeAsOne()
        val spaceId = SyncSpaceId(profile.sync_space_id ?: error("sync is not enabled"))
        val self = identityStore.current()?.deviceId ?: error("no device identity")
        // Self-revocation is rejected before any network call is made.
        require(targetDeviceId != self) { "a device cannot revoke itself" }

        // The same requestId and timestamp are both signed and sent in the body, so the signature
        // covers exactly what is submitted.
        val requestId = UUID.randomUUID().toString()
        val timestampMs = clock.millis()
        val transcript = ProtocolV1Transcripts.deviceRevoke(
            spaceId, self, targetDeviceId, requestId, timestampMs,
        )
        // One token is fetched here and reused for the revoke call and every rotation call.
        val token = sessionProvider.accessToken()
        val response = client.revokeDevice(
            token,
            targetDeviceId.value,
            RevokeDeviceRequestDto(
                requestId = requestId,
                clientTimestampMillis = timestampMs,
                signature = base64.encodeToString(identityStore.sign(transcript)),
            ),
        )
        logger.info("device_revoke_submitted", "state" to response.state)

        // Rotation starts only after revokeDevice returns, so if that call throws, no epoch is
        // advanced. The result counts rotated scopes, not wraps.
        val rotated = rotateAllScopes(token, revokedDeviceId = targetDeviceId)
        return Result(response.state, rotated)
    }

    /**
     * Advance every scope's epoch, install the new key locally, and wrap it to
     * every still-trusted target. The revoked device is excluded from the
     * target sets.
     */
    private suspend fun rotateAllScopes(token: String, revokedDeviceId: DeviceId): Int {
        // Only scopes marked current are rotated.
        val scopes = client.listKeyScopes(token).scopes.filter { it.isCurrent }
        val self = identityStore.current()?.deviceId
        val devices = client.listDevices(token).devices
        // Self is excluded because it receives the new key through installKey rather than through
        // a wrap. Devices without a public key are dropped because there is nothing to wrap to.
        val trustedDevices = devices.filter {
            it.isKeyWrapTarget() && it.deviceId != revokedDeviceId.value && it.deviceId != self?.value &&
                it.x25519PublicKey != null
        }

        val wrapUploads = mutableListOf<KeyWrapUploadDto>()
        val random = SecureRandom()
        for (scope in scopes) {
            // valueOf throws on a scope kind name that KeyScope does not define.
            val scopeKind = KeyScope.valueOf(scope.scopeKind)
            val stream = when (scopeKind) {
                KeyScope.ACCOUNT_PRIVATE -> SyncStream.AccountPrivate
                KeyScope.BRAIN -> SyncStream.Brain(BrainId(scope.scopeId))
                KeyScope.MEMBER_PRIVATE -> SyncStream.MemberPrivate(PrincipalId(scope.scopeId))
            }
            // Account-private and brain keys go to every shared peer;
            // member-private keys only go to the owning member's devices.
            val targetDevices = targetsForScope(scopeKind, scope.scopeId, devices, trustedDevices, self, revokedDeviceId)
            // The listed epoch is sent as the expected current one. The new key is then tagged
            // with the epoch the server returns, not a locally computed epoch + 1.
            val advanced = client.advanceKeyEpoch(
                token,
                AdvanceEpochRequestDto(
                    scopeKind = scope.scopeKind,
                    scopeId = scope.scopeId,
                    expectedCurrentEpoch = scope.epoch,
                ),
            )
            val newEpoch = KeyEpoch(advanced.currentEpoch.toLong())
            val key = ByteArray(KEY_BYTES).also { random.nextBytes(it) }
            // The key is installed as current before any wrap for it is uploaded.
            keyManager.installKey(stream, newEpoch, key, current = true)
            for (target in targetDevices) {
                // The context binds scope kind, scope id, new epoch and target device into each
                // wrap.
                val context = ProtocolV1Transcripts.keyWrapContext(
                    scopeKind, scope.scopeId, newEpoch, DeviceId(target.deviceId),
                )
                // Trusted devices were already filtered for a key, but member-private targets come
                // from memberDeviceTargets, so the non-null check is made here.
                val recipiant = checkNotNull(target.x25519PublicKey)
                val targetPublicKey = Base64.getUrlDecoder().decode(recipiant)
                val wrapped = HpkeDeviceKeyWrap.wrap(targetPublicKey, key, context)
                wrapUploads += KeyWrapUploadDto(
                    scopeKind = scope.scopeKind,
                    scopeId = scope.scopeId,
                    epoch = advanced.currentEpoch,
                    targetDeviceId = target.deviceId,
                    wrappedKey = base64.encodeToString(wrapped),
                    wrapAlgorithmVersion = 1,
                )
            }
            // The local key array is zeroed once every wrap for this scope has been built.
            key.fill(0)
        }
        // Uploads happen only after all scopes have been advanced and installed.
        wrapUploads.chunked(WRAP_BATCH_MAX).forEach { client.uploadKeyWraps(token, it) }
        logger.info("key_epochs_rotated", "scopes" to scopes.size, "wraps" to wrapUploads.size)
        return scopes.size
    }

    private fun targetsForScope(
        scopeKind: KeyScope,
        scopeId: String,
        allDevices: List<DeviceListEntryDto>,
        trusted: List<DeviceListEntryDto>,
        self: DeviceId?,
        revokedDeviceId: DeviceId,
    ): List<DeviceListEntryDto> = when (scopeKind) {
        // Account-private and brain keys go to the whole trusted list computed in rotateAllScopes.
        KeyScope.ACCOUNT_PRIVATE, KeyScope.BRAIN -> trusted
        // Member-private targets are chosen from the unfiltered device list, with the owning
        // principal, self and revoked ids passed along.
        KeyScope.MEMBER_PRIVATE -> MemberPrivateKeyProvisioner.memberDeviceTargets(
            allDevices,
            PrincipalId(scopeId),
            self?.value,
            revokedDeviceId.value,
        )
    }

    /**
     * Holds the state string returned by the server for the revoke and the number of scopes
     * rotated.
     */
    data class Result(
        val state: String,
        val rotatedScopes: Int,
    )
}
