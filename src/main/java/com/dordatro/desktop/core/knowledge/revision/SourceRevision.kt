package com.dordatro.desktop.core.knowledge.revision

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/**
 * The source-revision identity recipe.
 *
 * ```
 * SourceRevisionId = SHA-256(
 *   NORMALIZATION_VERSION,
 *   version_id,
 *   canonical_text_sha256,
 *   unit_content_hashes[],            // in the supplied order
 *   structure_version,
 *   extractor_version,
 *   ocr_engine_version               // empty when no OCR was performed
 * )
 * ```
 */
object SourceRevision {

    /** Version of this recipe's normalization/inputs; written first into the hashed stream. */
    const val NORMALIZATION_VERSION: Int = 1

    /** Hex SHA-256 length. */
    const val ID_LENGTH: Int = 64

    /**
     * All raw material an identity is built from.
     *
     * @property unitContentHashes per-semantic-unit content hashes; [compute] preserves the
     *   supplied order (it never re-sorts).
     * @property ocrEngineVersion empty string when no OCR engine was used.
     */
    data class Material(
        val versionId: DocumentVersionId,
        val canonicalTextSha256: String,
        val unitContentHashes: List<String>,
        val structureVersion: Int,
        val extractorVersion: Int,
        val ocrEngineVersion: String = "",
    )

    /**
     * Compute the source-revision id for [material]. Deterministic and order-sensitive:
     * the same argument order/content always yields the same 64-char lowercase hex id;
     * permuting `unitContentHashes` yields a different id.
     */
    fun compute(material: Material): String {
        /**
         * A fresh instance per call, since MessageDigest holds state and is not safe to share
         * across threads.
         */
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(NORMALIZATION_VERSION)
            out.writeField(material.versionId.value)
            out.writeField(material.canonicalTextSha256)
            // The count prefix marks where the hash list ends, so a hash can't be read as the OCR
            // field. An empty list writes 0 and still yields a valid id.
            out.writeInt(material.unitContentHashes.size)
            material.unitContentHashes.forEach { out.writeField(it) }
            // writeInt always emits 4 big-endian bytes, so fixed-width ints need no length prefix.
            out.writeInt(material.structureVersion)
            out.writeInt(material.extractorVersion)
            out.writeField(material.ocrEngineVersion)
        }
        return digest.digest(bytes.toByteArray()).hex()
    }

    /** Hex SHA-256 of a UTF-8 string. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()).hex()

    /**
     * Length-prefixed string field, so adjacent fields can never collide
     * (`("ab","c")` vs `("a","bc")` produce different byte streams).
     */
    private fun DataOutputStream.writeField(value: String) {
        val encoded = value.encodeToByteArray()
        // The prefix is the UTF-8 byte count, not the character count: "é" is one char but writes
        // length 2.
        writeInt(encoded.size)
        write(encoded)
    }

    /**
     * Each byte gives exactly two digits (-1 formats as "ff", not "-1"), so the 32-byte digest
     * yields ID_LENGTH (64) characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
