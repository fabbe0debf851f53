package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.DecryptFailedException
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.kind
import com.dordatro.desktop.core.domain.sync.wireStreamId
import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.SecretStoreException
import com.dordatro.desktop.core.security.getBytes
import com.dordatro.desktop.core.security.putBytes
import com.dordatro.desktop.database.workspace.Sync_keyring_metadata
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Key provider for sync streams. Stream keys are stored **WRAPPED** in the
 * nullable `wrapped_key` column of the sync keyring, encrypted under a master
 * key that is kept as one opaque [SecretStore] item.
 *
 * **Lazy legacy migration (one-shot).** Entries with `wrapped_key IS NULL`
 * keep their stream key in a per-key `secret_alias` item. On first key access
 * per process the sync keyring is swept once: each legacy entry is read,
 * re-wrapped into the column, and the per-key secret-store item deleted.
 * Aliases of entries that are already wrapped are deleted in the same sweep.
 * A crash between the column write and the alias delete can leave one
 * orphaned secret-store item.
 */
class SqlDelightKeyManager(
    private val database: WorkspaceDatabase,
    private val workspaceId: WorkspaceId,
    private val secretStore: SecretStore,
    private val codec: AesGcmCodec = AesGcmCodec(),
    private val logger: Logger = ConsoleLogger(),
) : KeyManager {
    private val queries get() = database.workspaceSyncQueries
    /**
     * Flipped before the sweep runs, so the sweep happens at most once per instance, even if it
     * fails partway. Entries it skips stay unwrapped and are served through the alias branch in
     * keyFor.
     */
    private val legacySweepStarted = AtomicBoolean(false)
    @Volatile private var cachedMasterKey: ByteArray? = null

    override fun currentEpoch(stream: SyncStream): KeyEpoch? {
        migrateLegacyEntriesOnce()
        return queries.selectCurrentKeyringEntry(stream.kind.name, stream.wireStreamId)
            .executeAsOneOrNull()
            ?.let { KeyEpoch(it.epoch) }
    }

    override fun keyFor(stream: SyncStream, epoch: KeyEpoch): ByteArray {
        migrateLegacyEntriesOnce()
        val entry = queries.selectKeyringEntry(stream.kind.name, stream.wireStreamId, epoch.value)
            .executeAsOneOrNull()
            ?: throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "no key metadata for scope/epoch")
        val wrapped = entry.wrapped_key
        if (wrapped == null) {
            // Legacy entry that was not migrated: the key still lives in the secret store.
            return secretStore.getBytes(entry.secret_alias)
                ?: throw SyncException(SyncErrorCode.SECRET_STORE_FAILURE, "key alias missing from secret store")
        }
        return try {
            // The AAD binds the wrapped key to its workspace, scope and epoch. A wrapped value
            // copied into another row fails to decrypt and surfaces as SECRET_STORE_FAILURE.
            codec.decrypt(masterKey(), wrapped, wrapAad(workspaceId.value, entry.scope_kind, entry.scope_id, entry.epoch))
        } catch (error: DecryptFailedException) {
            throw SyncException(SyncErrorCode.SECRET_STORE_FAILURE, "wrapped stream key failed to unwrap", error)
        }
    }

    override fun installKey(stream: SyncStream, epoch: KeyEpoch, key: ByteArray, current: Boolean) {
        // Checked before the sweep, so a bad key length has no side effects.
        require(key.size == 32) { "content keys are 32 bytes" }
        // Sweep legacy entries before persisting; new keys are stored wrapped
        // in the database, not as per-key secret-store items.
        migrateLegacyEntriesOnce()
        val scopeKind = stream.kind.name
        val scopeId = stream.wireStreamId
        val wrapped = codec.encrypt(masterKey(), key, wrapAad(workspaceId.value, scopeKind, scopeId, epoch.value))
        // At most one current entry per (kind, scopeId) is an invariant enforced
        // in code: demote the previous current epoch first.
        if (current) {
            // Demoting first means the upsert below, with current = true, leaves exactly one
            // current entry for this scope.
            queries.demoteCurrentKeyringEntries(scopeKind, scopeId)
        }
        // The alias is still recorded for wrapped entries. keyFor only reads it when wrapped_key
        // is null.
        queries.upsertKeyringEntry(scopeKind, scopeId, epoch.value, legacyAlias(scopeKind, scopeId, epoch.value), current, wrapped)
    }

    /** Sweeps the keyring once per process when any entry still lacks a wrapped key. */
    private fun migrateLegacyEntriesOnce() {
        if (!legacySweepStarted.compareAndSet(false, true)) return
        val entries = queries.selectKeyringEntriesForWorkspace().executeAsList()
        // With no legacy entry present, the sweep ends here, so aliases of wrapped entries are
        // only removed when at least one legacy entry exists.
        if (entries.none { it.wrapped_key == null }) return
        entries.forEach { entry ->
            if (entry.wrapped_key == null) {
                migrateLegacyEntry(entry)
            } else {
                deleteLegacyItem(entry.secret_alias)
            }
        }
    }

    /**
     * Persist-before-delete: the wrapped column is written BEFORE the per-key
     * secret-store item is removed. A crash between the two leaves the alias
     * as an orphan instead of losing the key.
     */
    private fun migrateLegacyEntry(entry: Sync_keyring_metadata) {
        val legacyKey = try {
            secretStore.getBytes(entry.secret_alias)
        } catch (error: SecretStoreException) {
            // The entry stays unwrapped; log and continue with the others.
            logger.warn("sync_key_migration_read_failed", "cause" to error::class.simpleName)
            return
        }
        if (legacyKey == null) {
            logger.warn("sync_key_migration_source_missing", "epoch" to entry.epoch)
            return
        }
        val wrapped = codec.encrypt(
            masterKey(),
            legacyKey,
            wrapAad(workspaceId.value, entry.scope_kind, entry.scope_id, entry.epoch),
        )
        // Clears the plaintext key once its wrapped form exists.
        legacyKey.fill(0)
        queries.setKeyringWrappedKey(wrapped, entry.scope_kind, entry.scope_id, entry.epoch)

        deleteLegacyItem(entry.secret_alias)
        logger.info("sync_key_migrated_to_db", "epoch" to entry.epoch)
    }

    /** A failed delete leaves an orphaned alias; it is logged, not fatal. */
    private fun deleteLegacyItem(alias: String) {
        try {
            secretStore.delete(alias)
        } catch (error: SecretStoreException) {
            logger.warn("sync_key_legacy_delete_failed", "cause" to error::class.simpleName)
        }
    }

    private fun loadOrCreateMasterKey(): ByteArray {
        secretStore.getBytes(MASTER_KEY_ALIAS)?.let {
            // The lambda throws instead of returning a message, so a stored key of the wrong
            // length fails as SECRET_STORE_FAILURE, not IllegalArgumentException.
            require(it.size == 32) { throw SyncException(SyncErrorCode.SECRET_STORE_FAILURE, "sync master key has invalid length") }
            return it
        }
        val fresh = ByteArray(32)
        SecureRandom().nextBytes(fresh)
        // Stored before it is returned and cached. If the store write throws, nothing is cached
        // and the next call tries again.
        secretStore.putBytes(MASTER_KEY_ALIAS, fresh)
        return fresh
    }

    /**
     * Volatile master key cache with synchronized load-on-first-use, so a
     * concurrent first access cannot mint two different master keys.
     */
    private fun masterKey(): ByteArray =
        synchronized(this) {
            // Read under the lock so only the first caller loads or creates the key. Each caller
            // gets its own copy, which clearMemory does not zero.
            (cachedMasterKey ?: loadOrCreateMasterKey().also { cachedMasterKey = it }).copyOf()
        }

    override fun removeKeys(stream: SyncStream) {
        // One statement: SQLite leaves no half-deleted scope.
        queries.deleteKeyringForScope(stream.kind.name, stream.wireStreamId)
    }

    override fun clearMemory() {
        synchronized(this) {
            // Zeroes the shared array. The next masterKey() call reloads it from the secret store.
            cachedMasterKey?.fill(0)
            cachedMasterKey = null
        }
    }

    private fun wrapAad(workspaceId: String, scopeKind: String, scopeId: String, epoch: Long): ByteArray =
        "dordatro.sync.stream-key-wrap.v2|$workspaceId|$scopeKind|$scopeId|$epoch".encodeToByteArray()

    private fun legacyAlias(scopeKind: String, scopeId: String, epoch: Long): String =
        "sync.key.v1.$scopeKind.$scopeId.$epoch"

    companion object {
        const val MASTER_KEY_ALIAS = "sync-master-key.v1"
    }
}
