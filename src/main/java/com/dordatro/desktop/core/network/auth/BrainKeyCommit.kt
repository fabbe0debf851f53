/*
 * Builds and posts the request that commits brain key wraps for a team brain task, as an extension
 * on KtorTeamBrainEndpoint. The per-device wraps and the recovery wrap are turned into DTOs once,
 * with their binary fields passed through encode64. The task mode then picks the normal or the
 * screened DTO. Both carry the expected version fields, wraps, recovery wrap and signature, and
 * the screened DTO adds the authority, policy and recovery-state fields. The raw HttpResponse is
 * returned without any status check.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryCommit
import com.dordatro.desktop.core.domain.team.TeamBrainMode

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Posts the brain key delivery commit as JSON, using the normal or the screened
 * wire format depending on the task mode.
 */
internal suspend fun KtorTeamBrainEndpoint.sendBrainKeyCommit(
    commit: BrainKeyDeliveryCommit,
    token: String,
): HttpResponse {
    // The path segment is the task's brain id value, so the commit goes to the endpoint of the
    // brain named in the task.
    val url = url("/${commit.task.brainId.value}/key/commit")
    // No status handling happens here, so callers must inspect the returned response themselves.
    return httpClient.post(url) {
        bearer(token)
        contentType(ContentType.Application.Json)
        // Built before the mode branch so both DTO variants share one list, kept in the order of
        // commit.wraps.
        val wireWraps = commit.wraps.map { wrap ->
            KtorTeamBrainEndpoint.BrainKeyWrapDto(
                targetDeviceId = wrap.targetDeviceId.value,
                wrappedKey = encode64(wrap.wrappedKey),
                wrapAlgorithmVersion = wrap.wrapAlgorithmVersion,
            )
        }
        // recoveryKeyId and wrappedKey go through encode64, while the two version fields are
        // copied unchanged.
        val recoveryWrap = KtorTeamBrainEndpoint.BrainRecoveryWrapDto(
            recoveryKeyVersion = commit.recoveryWrap.recoveryKeyVersion,
            recoveryKeyId = encode64(commit.recoveryWrap.recoveryKeyId),
            wrappedKey = encode64(commit.recoveryWrap.wrappedKey),
            wrapAlgorithmVersion = commit.recoveryWrap.wrapAlgorithmVersion,
        )
        // The body is a JSON string encoded with TeamSetupWire.json, so serialization is explicit
        // and does not rely on any content negotiation in the client.
        setBody(
            if (commit.task.mode == TeamBrainMode.NORMAL) {
                // Only TeamBrainMode.NORMAL takes this branch, and every other mode falls through
                // to the screened DTO.
                TeamSetupWire.json.encodeToString(
                    KtorTeamBrainEndpoint.NormalBrainKeyCommitDto.serializer(),
                    KtorTeamBrainEndpoint.NormalBrainKeyCommitDto(
                        taskId = commit.task.taskId,
                        expectedScopeVersion = commit.task.expectedScopeVersion,
                        expectedMembershipVersion = commit.task.expectedMembershipVersion,
                        expectedAccessVersion = commit.task.expectedAccessVersion,
                        expectedDeviceAuthorizationVersion = commit.task.expectedDeviceAuthorizationVersion,
                        wraps = wireWraps,
                        recoveryWrap = recoveryWrap,
                        signature = encode64(commit.signature),
                    ),
                )
            } else {
                // The requireNotNull calls throw IllegalArgumentException inside the request
                // builder if a non-normal task lacks authorityKind or
                // expectedRecoveryStateVersion. The mode is sent as its enum name.
                TeamSetupWire.json.encodeToString(
                    KtorTeamBrainEndpoint.ScreenedBrainKeyCommitDto.serializer(),
                    KtorTeamBrainEndpoint.ScreenedBrainKeyCommitDto(
                        taskId = commit.task.taskId,
                        expectedScopeVersion = commit.task.expectedScopeVersion,
                        expectedMembershipVersion = commit.task.expectedMembershipVersion,
                        expectedAccessVersion = commit.task.expectedAccessVersion,
                        expectedDeviceAuthorizationVersion = commit.task.expectedDeviceAuthorizationVersion,
                        mode = commit.task.mode.name,
                        recoveryDomain = commit.task.recoveryDomain,
                        authorityKind = requireNotNull(commit.task.authorityKind).name,
                        authorityAssignmentId = commit.task.authorityAssignmentId,
                        expectedPolicyVersion = commit.task.expectedPolicyVersion,
                        authorityAccessId = commit.task.authorityAccessId,
                        expectedAuthorityAccessVersion = commit.task.expectedAuthorityAccessVersion,
                        expectedRecoveryStateVersion =
                            requireNotNull(commit.task.expectedRecoveryStateVersion),
                        freshKeyRequired = commit.task.freshKeyRequired,
                        wraps = wireWraps,
                        recoveryWrap = recoveryWrap,
                        signature = encode64(commit.signature),
                    ),
                )
            },
        )
    }
}
