/*
 * Serializable request body reporting a ciphertext's SHA-256 digest and its size, both as strings.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class BlobCommitRequestDto(
    val ciphertextSha256: String,
    val ciphertextSize: String,
)
