/*
 * The sync envelope path is exercised between two devices. Each device has its own global and
 * workspace SQLite files, secret store and identity in one temporary folder. Device A records a
 * brain mutation into its outbox, and OutboxPusher.prepareBatch seals and signs it locally. Device
 * B's InboundSyncApplier then applies the result as a pulled entry. Both devices join the same
 * space and install the same brain key at epoch 1, so B can open what A seals. B's peer directory
 * answers only for A's device id.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.DeviceIdentity
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.data.sync.SqlDelightConflictReviewStore
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.EnvelopeWireDto
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.network.sync.PulledEntryDto
import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import io.ktor.client.HttpClient
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * Two devices of one sync space, each with its own data folder: device A builds envelopes from its
 * outbox the way the pusher does before sending, device B applies what it pulls.
 */
class EnvelopeExchangeTest {
    private val dir = Files.createTempDirectory("envelopes")
    private val space = "5a0e1c2d-3b4f-4a5b-8c6d-7e8f9a0b1c2d"
    private val brainId = "0b6c4d0e-7f1a-4c52-8f5e-3a3d2c1b0a99"
    /**
     * Both devices install this same 32-byte key, so what A seals B can open.
     */
    private val brainKey = ByteArray(32) { 5 }
    /**
     * One HTTP client is shared by all sync clients of both devices and is closed after each test.
     */
    private val http = HttpClient()

    private inner class Device(name: String, millis: Long) {
        // Each device has a fixed clock. A's instant (2,000,000 ms) is later than B's (1,000,000
        // ms), which matches the conflict test's premise that A renamed last.
        val clock: Clock = Clock.fixed(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
        val secrets = MemorySecretStore()
        val global: GlobalDatabaseHandle = openGlobal(dir.resolve("$name-global.sqlite"), secrets)
        val workspace: WorkspaceDatabaseHandle = openWorkspace(dir.resolve("$name-ws.sqlite"), "ws1", secrets)
        val identityStore = DeviceIdentityStore(secrets, SqlDelightDeviceIdentityRecords(global.database, clock))
        // Each device ensures its identity during construction, so a signing key and device id
        // exist before anything is sealed or looked up.
        val identity: DeviceIdentity = identityStore.ensureIdentity()
        val keys = SqlDelightKeyManager(workspace.database, WorkspaceId("ws1"), secrets, logger = QuietLogger)
        val recorder = SqlDelightSyncMutationRecorder(global.database, workspace.database, WorkspaceId("ws1"), clock)

        // Each device registers workspace ws1, enables participation in the shared space and
        // installs the brain key as current at epoch 1.
        init {
            global.database.workspaceQueries.insertWorkspace("ws1", clock.instant(), "PERSONAL", "Personal")
            global.database.syncProfileQueries.upsertParticipation("ws1", "ENABLED", space, "7c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f", "ALLOWED", clock.instant())
            keys.installKey(SyncStream.Brain(BrainId(brainId)), KeyEpoch(1), brainKey, current = true)
        }

        // The recorder writes into the current transaction, so the brain upsert is wrapped in a
        // workspace transaction. The payload is the encoded brain resource carrying the given
        // name.
        fun recordBrain(name: String) = workspace.database.transaction {
            recorder.recordInCurrentTransaction(
                LocalSyncMutation(
                    SyncEntityType.BRAIN, brainId, SyncOperation.UPSERT, SyncStream.Brain(BrainId(brainId)), 1,
                    BrainResourceV1(brainId, name, 1_000L).encode(),
                ),
            )
        }

        // The sync clients point at a loopback URL. The tests only call prepareBatch, which
        // returns the sealed envelopes without a send.
        fun pusher() = OutboxPusher(
            workspace.database, global.database, "ws1", workspace.writeLock, Dispatchers.IO, keys, identityStore,
            DeviceSessionProvider(KtorSyncClient(http, "http://127.0.0.1:9", QuietLogger), identityStore, clock),
            KtorSyncClient(http, "http://127.0.0.1:9", QuietLogger), QuietLogger,
        )

        fun applier(peer: Device) = InboundSyncApplier(
            workspace.database, global.database, "ws1", workspace.writeLock, Dispatchers.IO, keys,
            object : PeerDeviceDirectory {
                // Returns the peer's public key only for the peer's own device id, and null for
                // any other id, so only envelopes signed by that peer can verify.
                override fun ed25519PublicKey(deviceId: DeviceId): ByteArray? =
                    peer.identity.ed25519PublicKey.takeIf { deviceId == peer.identity.deviceId }
            },
            clock, QuietLogger,
        )

        fun brainName(): String? = workspace.database.brainQueries.selectBrainById(brainId).executeAsOneOrNull()?.name

        fun close() {
            workspace.close()
            global.close()
        }
    }

    /**
     * These are instance fields, so every test gets two fresh devices and databases.
     */
    private val a = Device("a", 2_000_000L)
    private val b = Device("b", 1_000_000L)

    @AfterTest
    fun close() {
        a.close()
        b.close()
        http.close()
    }

    /**
     * Fails the test if prepareBatch returns null instead of a batch.
     */
    private fun envelopesFromA(): List<EnvelopeWireDto> = checkNotNull(a.pusher().prepareBatch()).envelopes

    @Test
    fun `a brain written on one device is signed, sealed and applied once on the other`() = runBlocking {
        a.recordBrain("Research")
        val envelope = envelopesFromA().single()
        val entry = PulledEntryDto("1", 0L, envelope)

        // A new applier is used for each apply call, so the dedupe below comes from what B stored,
        // not from state held in an applier.
        val outcome = b.applier(a).apply(listOf(entry))
        assertEquals(1, outcome.applied)
        assertEquals("Research", b.brainName())
        // The same entry pulled again is recognised as applied.
        assertEquals(1, b.applier(a).apply(listOf(entry.copy(serverSeq = "2"))).deduped)
    }

    @Test
    fun `an envelope whose signature does not verify blocks the batch and changes nothing`() = runBlocking {
        a.recordBrain("Research")
        val envelope = envelopesFromA().single()
        // A real signature by B over unrelated bytes is well formed, but it does not verify as A's
        // signature on this envelope. It is encoded as unpadded URL-safe Base64 to match the wire
        // field.
        val forgedSignature = b.identityStore.sign("x".encodeToByteArray())
        val forged = envelope.copy(signature = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(forgedSignature))

        val outcome = b.applier(a).apply(listOf(PulledEntryDto("1", 0L, forged)))
        // The outcome is blocked with the signature code, and the brain is never written on B.
        assertEquals(SyncErrorCode.ENVELOPE_SIGNATURE_INVALID, outcome.blocked?.code)
        assertNull(b.brainName())
    }

    @Test
    fun `a newer remote rename over a local one keeps the local name as a conflict copy`() = runBlocking {
        // B created and named the brain itself, then A renamed it later.
        b.workspace.database.brainQueries.insertBrain(brainId, "Notes", false, b.clock.instant(), b.clock.instant(), null)
        // B inserts the brain row directly and also records its own rename in the outbox, so B
        // holds a local change of the same brain before A's envelope arrives.
        b.recordBrain("Notes")
        a.recordBrain("Research")

        b.applier(a).apply(listOf(PulledEntryDto("1", 0L, envelopesFromA().single())))
        assertEquals("Research", b.brainName())
        val conflicts = SqlDelightConflictReviewStore(b.workspace.database, WorkspaceId("ws1"), b.workspace.writeLock, Dispatchers.IO).list()
        // B's earlier name survives only as the losing value of a conflict, and A's device id is
        // recorded as the winner.
        assertEquals(listOf("Notes"), conflicts.map { it.losingValue })
        assertEquals(a.identity.deviceId.value, conflicts.single().winnerDeviceId)
    }
}
