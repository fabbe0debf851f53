/*
 * Copies key material from the control plane into local key storage when pending sync envelopes
 * are blocked on a missing key. The pending-envelope table is checked first. Then one access token
 * serves two calls: key scopes tell which epochs are current, and key wraps supply the sealed
 * keys. Each wrap is mapped to a sync stream, checked against the key manager, opened with a
 * context tied to the wrap and installed.
 */
package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.util.Base64

/**
 * The desktop adapter of [KeyRefreshPort]: when any pending envelope is
 * waiting on a missing key, refetches the key scopes and key wraps, unwraps
 * every epoch that isn't held locally yet with this device's identity
 * ([DeviceIdentityStore.unwrapKey]) and installs it
 * ([SqlDelightKeyManager.installKey]), flagging whether it is the current
 * epoch of its scope. Already-held epochs are skipped, so calling this
 * repeatedly only ever installs new material.
 *
 * The raw key bytes are zeroed as soon as they have been handed to
 * `installKey`.
 */
@StabilityInferred(parameters = 0)
class KeyWrapRefresher(
    private val database: WorkspaceDatabase,
    private val workspaceId: String,
    private val keyManager: SqlDelightKeyManager,
    private val identityStore: DeviceIdentityStore,
    private val sessionProvider: DeviceSessionProvider,
    private val client: KtorControlPlaneClient,
    private val logger: Logger,
) : KeyRefreshPort {

    /**
     * Returns how many wraps were installed in this call. It is 0 when nothing is pending, when
     * there is no device identity, or when every epoch is already held.
     */
    override suspend fun refreshIfNeeded(): Int {
        val hasMissingKey = database.workspaceSyncQueries.selectPendingEnvelopes()
            .executeAsList()
            .any { it.reason == REASON_KEY }
        if (!hasMissingKey) return 0

        // Without a local identity no wrap can be opened, so the method returns before any network
        // call.
        val identity = identityStore.current() ?: return 0
        val token = sessionProvider.accessToken()
        // Only scopes flagged current are kept. They are keyed by the wire values (kind string,
        // scope id, int epoch), so each wrap can be matched later without conversion.
        val currentEpochs = client.listKeyScopes(token).scopes
            .filter { it.isCurrent }
            .map { Triple(it.scopeKind, it.scopeId, it.epoch) }
            .toSet()

        var installed = 0
        for (wrap in client.listKeyWraps(token).wraps) {
            // `valueOf` throws on a scope kind this enum lacks, and that aborts the whole refresh.
            val scope = KeyScope.valueOf(wrap.scopeKind)
            val epoch = KeyEpoch(wrap.epoch.toLong())
            val stream = when (scope) {
                KeyScope.ACCOUNT_PRIVATE -> SyncStream.AccountPrivate
                KeyScope.MEMBER_PRIVATE -> SyncStream.MemberPrivate(PrincipalId(wrap.scopeId))
                KeyScope.BRAIN -> SyncStream.Brain(BrainId(wrap.scopeId))
            }
            // A lookup that succeeds means the key is held; the copy it returns is zeroed at once.
            // Only `KEY_WRAP_MISSING` counts as absent, and any other sync error propagates.
            val alreadyHeld = try {
                val held = keyManager.keyFor(stream, epoch)
                held.fill(0)
                true
            } catch (e: SyncException) {
                if (e.code != SyncErrorCode.KEY_WRAP_MISSING) throw e
                false
            }
            if (alreadyHeld) continue

            // The unwrap context binds scope, scope id, epoch and this device.
            val context = ProtocolV1Transcripts.keyWrapContext(
                scope = scope,
                scopeUuid = wrap.scopeId,
                epoch = epoch,
                targetDeviceId = identity.deviceId,
            )
            val wrapped = Base64.getUrlDecoder().decode(wrap.wrappedKey)
            val rawKey = identityStore.unwrapKey(wrapped, context)
            // A raw key must be exactly `RAW_KEY_BYTES` (32) long; any other length fails the
            // refresh.
            if (rawKey.size != RAW_KEY_BYTES) {
                throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "wrap unwrapped to unexpected size")
            }
            keyManager.installKey(
                stream,
                epoch,
                rawKey,
                Triple(wrap.scopeKind, wrap.scopeId, wrap.epoch) in currentEpochs,
            )
            rawKey.fill(0)
            installed++
        }
        if (installed > 0) logger.info("key_wraps_refreshed", "installed" to installed)
        return installed
    }

    private companion object {
        /**
         * Required length of an unwrapped key, in bytes.
         */
        const val RAW_KEY_BYTES = 32
        const val REASON_KEY = "KEY_MISSING"
    }
}
