/*
 * Holds one team challenge, made up of an id and nonce bytes plus the principal and audience they
 * belong to. A data class compares ByteArray fields by reference, so equals and hashCode are
 * overridden here to compare the nonce by content.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.PrincipalId

data class TeamChallenge(
    val challengeId: String,
    val nonce: ByteArray,
    val principalId: PrincipalId,
    val audience: String,
) {
    // The nonce is compared by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TeamChallenge) return false
        return challengeId == other.challengeId &&
            nonce.contentEquals(other.nonce) &&
            principalId == other.principalId &&
            audience == other.audience
    }

    override fun hashCode(): Int {
        // Hashes the fields in the same order that equals checks them.
        var result = challengeId.hashCode()
        result = 31 * result + nonce.contentHashCode()
        result = 31 * result + principalId.hashCode()
        result = 31 * result + audience.hashCode()
        return result
    }
}
