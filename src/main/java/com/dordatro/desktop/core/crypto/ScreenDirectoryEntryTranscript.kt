/*
 * Encodes the session binding's organization and sync space together with a directory entry's
 * brain, epoch, version, ciphertext digest and size, and publisher device, in a fixed order under
 * a labelled version 1 header.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.auth.team.TeamSessionBinding

/**
 * Canonical bytes signed for each Screened Brain directory ciphertext.
 */
object ScreenDirectoryEntryTranscript {
    /**
     * The ciphertext is bound through its SHA-256 digest and size only.
     */
    fun signedBytes(
        binding: TeamSessionBinding,
        entry: EncryptedScreenDirectoryEntry,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-SCREEN-DIRECTORY-ENTRY-SIGNATURE-V1")
        .u32(1)
        .uuid(binding.organizationId)
        .uuid(binding.syncSpaceId)
        .uuid(entry.brainId)
        .string("SCREENED")
        .i64(entry.directoryEpoch)
        .i64(entry.entryVersion)
        .bytes(entry.ciphertextSha256)
        .i64(entry.ciphertextSize)
        .uuid(entry.publisherDeviceId)
        .toByteArray()
}
