/*
 * Checks the sync cryptography rules through their public entry points. These cover authenticated
 * encryption bound to associated data for buffers and files, device identities that sign and
 * unwrap keys only in their bound context, the derivation of short authentication string words,
 * and the layout of canonical transcripts. Every negative case changes exactly one input, such as
 * the epoch, the message, a key or the set order, and expects a failure or a different output. The
 * device test keeps its identity in a global database opened in the temp directory.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.BlobReferenceManifestV1
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.sync.SyncStream
import java.nio.file.Files
import java.time.Clock
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class CryptoRulesTest {
    /**
     * One temp directory per test instance holds the plain and sealed files and the global
     * database.
     */
    private val dir = Files.createTempDirectory("crypto-rules")

    @Test
    fun `sealed content opens only with its key and associated data`() {
        val codec = AesGcmCodec()
        val key = ByteArray(32) { it.toByte() }
        // The associated data binds the blob id, the stream, the key epoch, the content role and a
        // further field, so the ciphertext opens only under these exact values.
        val aad = ProtocolV1Transcripts.blobAad(
            BlobId("6f0c7a52-1b7e-4a43-9a0e-2f6f6c1d9a10"), SyncStream.AccountPrivate, KeyEpoch(1), ContentRole.SNAPSHOT, 1,
        )
        val sealed = codec.encrypt(key, "hello".encodeToByteArray(), aad)
        assertEquals("hello", codec.decrypt(key, sealed, aad).decodeToString())
        // Only the epoch differs from the first associated data, so a decryption that succeeds
        // here would mean the epoch is not bound.
        val otherAad = ProtocolV1Transcripts.blobAad(
            BlobId("6f0c7a52-1b7e-4a43-9a0e-2f6f6c1d9a10"), SyncStream.AccountPrivate, KeyEpoch(2), ContentRole.SNAPSHOT, 1,
        )
        assertFailsWith<DecryptFailedException> { codec.decrypt(key, sealed, otherAad) }
        // The copy increments the final byte of the sealed output and leaves the original intact,
        // and authentication must then fail.
        val tampered = sealed.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertFailsWith<DecryptFailedException> { codec.decrypt(key, tampered, aad) }

        // Files take the same layout, and the digest is the digest of what was written.
        val plain = dir.resolve("plain").also { Files.writeString(it, "file body") }
        val sealedFile = dir.resolve("sealed")
        // The reported ciphertext size must equal the size of the file written on disk.
        val written = codec.encryptFile(key, plain, sealedFile, aad)
        assertEquals(Files.size(sealedFile), written.ciphertextSize)
        codec.decryptFile(key, sealedFile, dir.resolve("opened"), aad)
        assertEquals("file body", Files.readString(dir.resolve("opened")))
    }

    @Test
    fun `a device identity signs and unwraps only what was bound to its context`() {
        val secrets = MemorySecretStore()
        // The global database is closed when the block ends, and the identity records and secrets
        // stay in this test's store.
        openGlobal(dir.resolve("global.sqlite"), secrets).use { global ->
            val store = DeviceIdentityStore(secrets, SqlDelightDeviceIdentityRecords(global.database, Clock.systemUTC()))
            val identity = store.ensureIdentity()
            // The record reloads the same identity rather than minting a new one.
            assertEquals(identity.deviceId, store.ensureIdentity().deviceId)
            val message = "approve".encodeToByteArray()
            // A signature verifies over the signed message and fails for any other message.
            assertTrue(Ed25519.verify(identity.ed25519PublicKey, message, store.sign(message)))
            assertTrue(!Ed25519.verify(identity.ed25519PublicKey, "other".encodeToByteArray(), store.sign(message)))

            // The wrap context binds the key scope, an id, epoch 3 and this device's id.
            val context = ProtocolV1Transcripts.keyWrapContext(
                KeyScope.BRAIN, "0b6c4d0e-7f1a-4c52-8f5e-3a3d2c1b0a99", KeyEpoch(3), identity.deviceId,
            )
            val secret = ByteArray(32) { 7 }
            // The secret is wrapped to the device's X25519 public key, and only the store that
            // holds this identity unwraps it.
            val wrapped = HpkeDeviceKeyWrap.wrap(identity.x25519PublicKey, secret, context)
            assertContentEquals(secret, store.unwrapKey(wrapped, context))
            val otherEpoch = ProtocolV1Transcripts.keyWrapContext(
                KeyScope.BRAIN, "0b6c4d0e-7f1a-4c52-8f5e-3a3d2c1b0a99", KeyEpoch(4), identity.deviceId,
            )
            // The same wrapped key fails to unwrap under a context whose only change is epoch 4.
            assertFailsWith<KeyUnwrapException> { store.unwrapKey(wrapped, otherEpoch) }
        }
    }

    @Test
    fun `both devices derive the same five SAS words and any changed key changes them`() {
        val deviceId = DeviceId("3d2f8a8e-5c0b-4f7e-9a61-0c9e7b1d2e44")
        val x = ByteArray(32) { 1 }
        val ed = ByteArray(32) { 2 }
        val nonce = ByteArray(32) { 3 }
        val joining = Sas.deriveWords(ProtocolV1Transcripts.enrollmentVerify(deviceId, x, ed, nonce))
        // Copies are passed so that equal words come from equal content and not from shared
        // arrays.
        val approving = Sas.deriveWords(ProtocolV1Transcripts.enrollmentVerify(deviceId, x.copyOf(), ed.copyOf(), nonce.copyOf()))
        assertEquals(joining, approving)
        assertEquals(Sas.WORD_COUNT, joining.size)
        assertTrue(joining.all { it in Sas.wordList })
        assertEquals("abandon", Sas.wordList.first())
        assertEquals("zoo", Sas.wordList.last())
        // Replacing only the X25519 key must change the words.
        val substituted = Sas.deriveWords(ProtocolV1Transcripts.enrollmentVerify(deviceId, ByteArray(32) { 9 }, ed, nonce))
        assertNotEquals(joining, substituted)
        // A 31-byte key is rejected before any words are derived.
        assertFailsWith<IllegalArgumentException> { ProtocolV1Transcripts.enrollmentVerify(deviceId, ByteArray(31), ed, nonce) }
    }

    @Test
    fun `canonical transcripts are length-prefixed big-endian and independent of set order`() {
        // The writer takes a label followed by a u32, an i64, a string and a uuid, and each field
        // is appended in the order of the calls.
        val bytes = CanonicalTranscriptWriter("AB").u32(1).i64(2).string("é").uuid("00000000-0000-0000-0000-0000000000ff").toByteArray()
        // The expected array is built piece by piece in the same order as the calls, so any change
        // to a field's width, length prefix or order shows up as a mismatch.
        val expected = byteArrayOf(0, 0, 0, 2, 'A'.code.toByte(), 'B'.code.toByte()) +
            byteArrayOf(0, 0, 0, 1) + byteArrayOf(0, 0, 0, 0, 0, 0, 0, 2) +
            byteArrayOf(0, 0, 0, 2, 0xC3.toByte(), 0xA9.toByte()) + ByteArray(15) + byteArrayOf(0xFF.toByte())
        assertContentEquals(expected, bytes)
        // A negative value is refused by u32, and a malformed uuid string is refused by uuid.
        assertFailsWith<IllegalArgumentException> { CanonicalTranscriptWriter("X").u32(-1) }
        assertFailsWith<IllegalArgumentException> { CanonicalTranscriptWriter("X").uuid("not-a-uuid") }

        val space = "5a0e1c2d-3b4f-4a5b-8c6d-7e8f9a0b1c2d"
        val a = BlobId("00000000-0000-0000-0000-000000000001")
        val b = BlobId("80000000-0000-0000-0000-000000000000")
        val one = ProtocolV1Transcripts.blobManifest(BlobReferenceManifestV1(space, SyncStream.AccountPrivate, 9, linkedSetOf(a, b)))
        val other = ProtocolV1Transcripts.blobManifest(BlobReferenceManifestV1(space, SyncStream.AccountPrivate, 9, linkedSetOf(b, a)))
        // The same two blob ids inserted in opposite orders must give identical bytes.
        assertContentEquals(one, other)
        val shifted = ProtocolV1Transcripts.blobManifest(BlobReferenceManifestV1(space, SyncStream.AccountPrivate, 10, linkedSetOf(a, b)))
        // The arrays are compared as lists because equality on ByteArray compares references, so
        // the lists make the check compare content.
        assertNotEquals(one.toList(), shifted.toList())
        // A sync space id is written as its 16 bytes wherever it appears.
        assertContentEquals(
            CanonicalTranscriptWriter("L").uuid(space).toByteArray(),
            CanonicalTranscriptWriter("L").uuid(SyncSpaceId(space)).toByteArray(),
        )
    }
}
