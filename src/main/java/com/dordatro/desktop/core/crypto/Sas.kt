package com.dordatro.desktop.core.crypto

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Short Authentication String shown as five BIP-0039 words, derived deterministically
 * from the enrollment verification transcript.
 */
object Sas {
    /** Number of leading transcript-hash bytes read as a big-endian unsigned integer. */
    private const val PREFIX_BYTES = 7

    /**
     * Derives a fixed five-word BIP-0039 display from 55 bits of the transcript's SHA-256.
     */
    fun deriveWords(enrollmentVerifyTranscript: ByteArray): List<String> {
        // The 11-bit groups are read MSB-first, so the first word comes from the first hash byte.
        // The same transcript always yields the same five words.
        val hash = MessageDigest.getInstance("SHA-256").digest(enrollmentVerifyTranscript)
        var accumulator = 0L
        for (index in 0 until PREFIX_BYTES) {
            // Byte.toLong() sign-extends, so the mask is needed. Without it, a byte such as 0x80
            // would set every higher bit of the accumulator.
            accumulator = (accumulator shl Byte.SIZE_BITS) or
                (hash[index].toLong() and BYTE_MASK)
        }
        // Seven bytes give 56 bits. Dropping the lowest bit leaves 55, which is exactly 5 words ×
        // 11 bits.
        accumulator = accumulator ushr 1
        val words = Array(WORD_COUNT) { "" }
        // Filling from the last position backwards means the highest 11 bits land in words[0].
        for (position in WORD_COUNT - 1 downTo 0) {
            // INDEX_MASK keeps the value in 0..2047, and the size check on wordList makes every
            // such index valid.
            words[position] = wordList[(accumulator and INDEX_MASK).toInt()]
            accumulator = accumulator ushr BITS_PER_WORD
        }
        return words.toList()
    }

    /**
     * This loads once, on first use. A missing resource or a wrong line count throws, so no words
     * are ever drawn from a partial list.
     */
    val wordList: List<String> by lazy {
        val stream = Sas::class.java.getResourceAsStream(WORD_LIST_RESOURCE)
            ?: throw IllegalArgumentException("missing vendored SAS word list")
        val words = stream.use {
            // trim() drops a trailing newline that would otherwise add an empty final line and
            // fail the size check.
            String(it.readBytes(), StandardCharsets.UTF_8).trim().lines()
        }
        check(words.size == LIST_SIZE) {
            "SAS word list must contain exactly $LIST_SIZE words"
        }
        words
    }

    /** Human display form, space-separated. */
    fun display(words: List<String>): String = words.joinToString(" ")

    const val WORD_COUNT = 5
    private const val BITS_PER_WORD = 11
    private const val LIST_SIZE = 2_048
    private const val BYTE_MASK = 0xFFL
    private const val INDEX_MASK = 0x7FFL
    const val WORD_LIST_RESOURCE = "/sas/bip39-english.txt"
}
