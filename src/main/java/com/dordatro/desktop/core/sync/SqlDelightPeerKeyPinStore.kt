/*
 * Pins each peer device, per scope kind and scope id, to one principal and Ed25519 public key in
 * the workspace database. merge checks every offered pin against the stored row for its device,
 * rejects any change of principal or key, inserts the offered pins, and returns all pins stored
 * for that scope. The work runs under the shared write lock, on the IO dispatcher, in one
 * transaction.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class SqlDelightPeerKeyPinStore(
    private val database: WorkspaceDatabase,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
) {
companion object {
    /**
     * Scope kind strings that callers can pass to merge; merge itself accepts any string.
     */
    const val BRAIN_SCOPE = "BRAIN"
    const val MEMBER_PRIVATE_SCOPE = "MEMBER_PRIVATE_PRINCIPAL"
}

    suspend fun merge(
        scopeKind: String,
        scopeId: String,
        offered: List<PeerKeyPin>,
    ): List<PeerKeyPin> = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            database.transactionWithResult {
                offered.forEach { pin ->
                    val existing = database.workspaceSyncQueries.selectPeerKeyPin(scopeKind, scopeId, pin.deviceId.value)
                        .executeAsOneOrNull()
                    // A pinned device must keep the same principal and signing key.
                    if (existing != null) {
                        // Keys are compared by content, since ByteArray equality is by reference.
                        val immutable = existing.principal_id == pin.principalId.value &&
                            existing.ed25519_public_key.contentEquals(pin.ed25519PublicKey)
                        if (!immutable) {
                            // Throwing inside the transaction aborts it, so pins written earlier
                            // in this call are rolled back.
                            throw SyncException(
                                SyncErrorCode.TOKEN_INVALID,
                                "authenticated peer signing identity changed",
                            )
                        }
                    }
                    database.workspaceSyncQueries.insertPeerKeyPin(
                        scopeKind,
                        scopeId,
                        pin.principalId.value,
                        pin.deviceId.value,
                        pin.ed25519PublicKey,
                    )
                }

                // The result includes pins stored for this scope earlier, not only those offered
                // now.
                database.workspaceSyncQueries.selectPeerKeyPins(scopeKind, scopeId)
                    .executeAsList()
                    .map {
                        PeerKeyPin(
                            deviceId = DeviceId(it.device_id),
                            principalId = PrincipalId(it.principal_id),
                            ed25519PublicKey = it.ed25519_public_key.copyOf(),
                        )
                    }
            }
        }
    }
}
