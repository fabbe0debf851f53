/*
 * Builds a byte transcript by appending fields to one in-memory buffer, and every public writer
 * returns the same instance so calls chain. The constructor writes the length-prefixed label
 * first, so the label always leads the bytes. The order of calls is the order of bytes, so a
 * reader must expect the same fields in the same sequence. Variable-length fields all pass through
 * sized, and every integer through rawInt.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Writes a labelled byte transcript. The label and every variable-length field are prefixed with
 * their length as a big-endian u32; integers are big-endian; a UUID is its 16 bytes. The readers
 * of recovery package headers read this layout back.
 */
class CanonicalTranscriptWriter(label: String) {
    private val out = ByteArrayOutputStream()

    init {
        val raw = label.toByteArray(Charsets.US_ASCII)
        // The limit counts encoded bytes. A character outside ASCII is written as '?' by the
        // US_ASCII encoding, so it still counts as one byte.
        require(raw.isNotEmpty() && raw.size <= MAX_LABEL_BYTES) { "transcript label must be 1..$MAX_LABEL_BYTES ASCII bytes" }
        sized(raw)
    }

    fun u32(value: Int): CanonicalTranscriptWriter {
        // This limits u32 fields to 0..Int.MAX_VALUE, so the top bit of a u32 is never set.
        require(value >= 0) { "u32 field must not be negative" }
        return rawInt(value)
    }

    fun i64(value: Long): CanonicalTranscriptWriter {
        // The high 32 bits go first, then the low 32. Negative values are allowed here because
        // rawInt has no sign check; for example, -1 is written as eight 0xFF bytes.
        rawInt((value ushr 32).toInt())
        return rawInt(value.toInt())
    }

    /** Writes the 16 bytes of [value]; a string UUID.fromString rejects throws. */
    fun uuid(value: String): CanonicalTranscriptWriter {
        val parsed = UUID.fromString(value)
        i64(parsed.mostSignificantBits)
        return i64(parsed.leastSignificantBits)
    }

    /**
     * Each typed id passes its wrapped string to uuid(String), so an id that does not parse as a
     * UUID throws.
     */
    fun uuid(value: DeviceId): CanonicalTranscriptWriter = uuid(value.value)

    fun uuid(value: OrganizationId): CanonicalTranscriptWriter = uuid(value.value)

    fun uuid(value: SyncSpaceId): CanonicalTranscriptWriter = uuid(value.value)

    fun uuid(value: PersonalIdentityId): CanonicalTranscriptWriter = uuid(value.value)

    fun uuid(value: PrincipalId): CanonicalTranscriptWriter = uuid(value.value)

    fun uuid(value: BrainId): CanonicalTranscriptWriter = uuid(value.value)

    fun uuid(value: BlobId): CanonicalTranscriptWriter = uuid(value.value)

    fun i64(value: KeyEpoch): CanonicalTranscriptWriter = i64(value.value)

    /**
     * Enum codes are written as u32, so a negative code is refused.
     */
    fun enumCode(code: Int): CanonicalTranscriptWriter = u32(code)

    fun string(value: String, maxBytes: Int = MAX_STRING_BYTES): CanonicalTranscriptWriter {
        val raw = value.toByteArray(Charsets.UTF_8)
        // The limit is on UTF-8 bytes, not characters: "é" counts as 2.
        require(raw.size <= maxBytes) { "string field exceeds $maxBytes bytes" }
        return sized(raw)
    }

    fun bytes(value: ByteArray, maxBytes: Int = MAX_BYTES): CanonicalTranscriptWriter {
        require(value.size <= maxBytes) { "byte field exceeds $maxBytes bytes" }
        return sized(value)
    }

    /**
     * The writer can still be appended to after this call, because the returned array is a copy of
     * the buffer.
     */
    fun toByteArray(): ByteArray = out.toByteArray()

    private fun sized(raw: ByteArray): CanonicalTranscriptWriter {
        rawInt(raw.size)
        out.write(raw)
        return this
    }

    private fun rawInt(value: Int): CanonicalTranscriptWriter {
        // ByteArrayOutputStream.write(Int) keeps only the low 8 bits, so each shift emits one
        // byte, most significant first. For example, 258 is written as 00 00 01 02.
        listOf(24, 16, 8, 0).forEach { shift -> out.write(value ushr shift) }
        return this
    }

    private companion object {
        const val MAX_LABEL_BYTES = 64
        const val MAX_STRING_BYTES = ProtocolV1.MAX_ENTITY_ID_BYTES
        const val MAX_BYTES = 1024
    }
}
