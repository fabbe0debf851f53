package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Decodes plain-text source bytes to a String with strict decoding. The charset is
 * chosen by a BOM prefix check (UTF-8, UTF-16BE, UTF-16LE), defaulting to UTF-8 when
 * no BOM is present; the BOM itself is skipped. Malformed or unmappable input is
 * rejected (never U+FFFD-substituted): every decoder REPORTs errors and never
 * inserts substitution characters.
 */
object TextDecoding {

    private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    private val UTF16_BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())
    private val UTF16_LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())

    /**
     * @throws com.dordatro.desktop.core.domain.document.DocumentException with
     *   [com.dordatro.desktop.core.domain.document.DocumentError.UnsupportedEncoding]
     *   when the bytes are not valid in the detected encoding.
     */
    fun decodeStrict(bytes: ByteArray): String {
        val (charset, bomOffset) = detectByBom(bytes)
        val decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val decoded =
            try {
                // Starting at the BOM's length keeps it out of the text, so EF BB BF 41 decodes to
                // "A".
                decoder.decode(ByteBuffer.wrap(bytes, bomOffset, bytes.size - bomOffset)).toString()
            } catch (e: CharacterCodingException) {
                // Also reached for a dangling trailing byte, such as odd-length UTF-16 input.
                throw DocumentException(DocumentError.UnsupportedEncoding, e)
            }
        // Normalize CRLF and bare CR line endings to LF.
        return decoded.replace("\r\n", "\n").replace('\r', '\n')
    }

    /**
     * Empty or BOM-less input falls through to UTF-8 with offset 0, and empty bytes decode to an
     * empty string.
     */
    private fun detectByBom(bytes: ByteArray): Pair<Charset, Int> = when {
        // The three BOMs differ in their first byte, so the order of these checks does not change
        // the result.
        bytes.startsWith(UTF8_BOM) -> Charsets.UTF_8 to UTF8_BOM.size
        bytes.startsWith(UTF16_BE_BOM) -> Charsets.UTF_16BE to UTF16_BE_BOM.size
        bytes.startsWith(UTF16_LE_BOM) -> Charsets.UTF_16LE to UTF16_LE_BOM.size
        else -> Charsets.UTF_8 to 0
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }
}
