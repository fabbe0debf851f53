/*
 * Builds the byte transcript for a break-glass capability request, labelled with a fixed domain
 * string and version 1, from the task's identifiers, recovery key, version counters and the client
 * timestamp.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassCapabilityTask

object ScreenBreakGlassCapabilityTranscript {
    /**
     * The field order is part of the encoding, so anyone recomputing these bytes must write the
     * same fields in the same sequence.
     */
    fun request(
        task: ScreenBreakGlassCapabilityTask,
        clientTimestampMillis: Long,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-SCREEN-BREAK-GLASS-CAPABILITY-V1")
        .u32(1)
        .uuid(task.requestId)
        .uuid(task.operationId)
        .uuid(task.organizationId)
        .uuid(task.syncSpaceId)
        .uuid(task.brainId)
        .uuid(task.targetDeviceId)
        .i64(task.recoveryKeyVersion)
        .bytes(task.recoveryKeyId)
        .i64(task.contentEpoch)
        .i64(task.operationVersion)
        .i64(task.brainAuthorizationVersion)
        .i64(task.membershipVersion)
        .i64(task.deviceAuthorizationVersion)
        .i64(clientTimestampMillis)
        .toByteArray()
}
