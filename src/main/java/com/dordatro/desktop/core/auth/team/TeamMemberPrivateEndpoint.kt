/*
 * Suspending member-private key operations, each authorised by a team control token. pendingTask
 * and currentWrap may return null, and peers throws unless an implementation overrides it.
 */
package com.dordatro.desktop.core.auth.team

interface TeamMemberPrivateEndpoint {
    suspend fun pendingTask(controlToken: TeamControlToken): MemberPrivateKeyDeliveryTask?
    suspend fun commit(controlToken: TeamControlToken, commit: MemberPrivateKeyDeliveryCommit)
    suspend fun currentWrap(controlToken: TeamControlToken): CurrentMemberPrivateKeyWrap?
    suspend fun peers(controlToken: TeamControlToken): MemberPrivatePeers =
        throw UnsupportedOperationException("member-private peer directory unavailable")
}
