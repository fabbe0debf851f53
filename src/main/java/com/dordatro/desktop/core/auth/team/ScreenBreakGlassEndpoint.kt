/*
 * Declares the suspend calls for screen break-glass: request it, fetch and commit a delivery task,
 * read the current wrap, fetch a capability task, send a signed capability for a recovery grant,
 * and complete the operation. Every call takes a TeamControlToken.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId

internal interface ScreenBreakGlassEndpoint {
    suspend fun request(
        token: TeamControlToken,
        brainId: BrainId,
        requestId: String,
        reasonCode: ScreenBreakGlassReasonCode,
        expectedBrainAuthorizationVersion: Long,
    ): ScreenBreakGlassRequestResult
    /**
     * A null return means no delivery task came back for this brain and operation, so callers must
     * handle its absence.
     */
    suspend fun task(
        token: TeamControlToken,
        brainId: BrainId,
        operationId: String,
    ): ScreenBreakGlassDeliveryTask?
    suspend fun commit(
        token: TeamControlToken,
        commit: ScreenBreakGlassDeliveryCommit,
    ): ScreenBreakGlassReady
    /**
     * The result is nullable like task, so a missing current wrap reaches the caller as null.
     */
    suspend fun wrap(
        token: TeamControlToken,
        brainId: BrainId,
        operationId: String,
    ): CurrentScreenBreakGlassWrap?
    suspend fun capabilityTask(
        token: TeamControlToken,
        brainId: BrainId,
        operationId: String,
    ): ScreenBreakGlassCapabilityTask?
    suspend fun capability(
        token: TeamControlToken,
        task: ScreenBreakGlassCapabilityTask,
        clientTimestampMillis: Long,
        signature: ByteArray,
    ): ScreenBreakGlassRecoveryGrant?
    suspend fun complete(
        token: TeamControlToken,
        brainId: BrainId,
        operationId: String,
    )
}
