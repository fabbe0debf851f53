/*
 * Builds canonical byte transcripts for delivery target lists and wrap lists, hashes bytes with
 * SHA-256, and appends a directory-entry binding to a writer. Both list builders reject duplicate
 * device ids and sort by device id before writing, so the same set gives the same bytes in any
 * input order. Each transcript starts with the label, then a u32 1 and the element count.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.domain.ids.DeviceId
import java.security.MessageDigest

/**
 * Throws IllegalArgumentException from require when any device id repeats.
 */
internal fun targets(label: String, ids: List<DeviceId>): ByteArray {
    require(ids.distinct().size == ids.size)
    return CanonicalTranscriptWriter(label).u32(1).u32(ids.size)
        .let { writer -> ids.sorted().forEach { writer.uuid(it) }; writer }
        .toByteArray()
}

/**
 * Each wrap is written as device id, version, then its bytes with 16384 passed alongside; only
 * device ids are checked for duplicates.
 */
internal fun wraps(label: String, values: List<Wrap>): ByteArray {
    require(values.map { it.deviceId }.distinct().size == values.size)
    return CanonicalTranscriptWriter(label).u32(1).u32(values.size)
        .let { writer -> values.sortedBy { it.deviceId }.forEach { value -> writer.uuid(value.deviceId).u32(value.version).bytes(value.bytes, 16384) }; writer }
        .toByteArray()
}

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * Both branches write the same six field kinds in the same order, so the layout is identical with
 * or without an entry.
 */
internal fun CanonicalTranscriptWriter.appendDirectoryEntryBinding(entry: EncryptedScreenDirectoryEntry?): CanonicalTranscriptWriter {
    // Without an entry the binding is written as zeroed fields.
    if (entry == null) return i64(0L).i64(0L).bytes(ZERO_SHA256).i64(0L).uuid(NIL_UUID).bytes(ZERO_SHA256)
    // The signature is written as its SHA-256 digest, which has a fixed 32-byte length, rather
    // than as raw bytes.
    return i64(entry.directoryEpoch).i64(entry.entryVersion).bytes(entry.ciphertextSha256)
        .i64(entry.ciphertextSize).uuid(entry.publisherDeviceId.value).bytes(sha256(entry.signature))
}

/**
 * 32 bytes, the length of a SHA-256 digest, used where a digest slot has no value.
 */
internal val ZERO_SHA256: ByteArray = ByteArray(32)
private const val NIL_UUID = "00000000-0000-0000-0000-000000000000"

private const val BREAK_GLASS_TARGETS = "DORDATRO-SCREEN-BREAK-GLASS-DELIVERY-TARGETS-V1"

private const val BREAK_GLASS_WRAPS = "DORDATRO-SCREEN-BREAK-GLASS-DELIVERY-WRAPS-V1"
