/*
 * Pairs a directory ciphertext with a SHA-256 digest held as a byte array.
 */
package com.dordatro.desktop.core.data.team

data class DirectoryCiphertext(val ciphertext: ByteArray, val ciphertextSha256: ByteArray)
