/*
 * Builds the byte transcript that a team device challenge is bound to. CanonicalTranscriptWriter
 * writes the label, then the version, then each challenge field in a fixed order.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.crypto.CanonicalTranscriptWriter
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

object TeamChallengeTranscript {
    /**
     * Written before any field, so a later layout can be told apart from version 1 transcripts.
     */
    const val TRANSCRIPT_VERSION: Int = 1
    const val LABEL: String = "DORDATRO-TEAM-DEVICE-CHALLENGE-V1"

    /**
     * Field order and field types are part of the format. Reordering or retyping any call changes
     * the bytes, so every side building or checking the transcript must use this same sequence.
     */
    fun bytes(
        challengeId: String,
        challengeNonce: ByteArray,
        principalId: PrincipalId,
        deviceId: DeviceId,
        organizationId: OrganizationId,
        syncSpaceId: SyncSpaceId,
        audience: String,
        clientTimestampMillis: Long,
    ): ByteArray =
        CanonicalTranscriptWriter(LABEL)
            .u32(TRANSCRIPT_VERSION)
            .uuid(challengeId)
            .bytes(challengeNonce)
            .uuid(principalId.value)
            .uuid(deviceId.value)
            .uuid(organizationId.value)
            .uuid(syncSpaceId.value)
            .string(audience)
            .i64(clientTimestampMillis)
            .toByteArray()
}
