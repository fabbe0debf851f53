/*
 * Holds everything sent in a team session exchange, including a byte-array nonce and signature.
 * Equality and hashing are overridden because the data-class defaults would compare these arrays
 * by reference, so two requests holding the same bytes in separate arrays would never be equal.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class TeamExchangeRequest(
    val workosBearer: String,
    val challengeId: String,
    val deviceId: DeviceId,
    val binding: TeamSessionBinding,
    val clientTimestampMillis: Long,
    val nonce: ByteArray,
    val signature: ByteArray,
    val providerOrganizationRef: String? = null,
) {
    // Byte arrays are compared and hashed by content.
    override fun equals(other: Any?): Boolean {
        // Same instance: return true without comparing any fields.
        if (this === other) return true
        if (other !is TeamExchangeRequest) return false
        // Arrays are compared with contentEquals, so equal bytes in separate arrays still match.
        return workosBearer == other.workosBearer &&
            challengeId == other.challengeId &&
            deviceId == other.deviceId &&
            binding == other.binding &&
            clientTimestampMillis == other.clientTimestampMillis &&
            nonce.contentEquals(other.nonce) &&
            signature.contentEquals(other.signature)
    }

    /**
     * Folds each compared field in with the multiply-by-31 scheme, using contentHashCode for
     * arrays so requests that are equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = workosBearer.hashCode()
        result = 31 * result + challengeId.hashCode()
        result = 31 * result + deviceId.hashCode()
        result = 31 * result + binding.hashCode()
        result = 31 * result + clientTimestampMillis.hashCode()
        result = 31 * result + nonce.contentHashCode()
        result = 31 * result + signature.contentHashCode()
        return result
    }
}
