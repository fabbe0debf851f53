/*
 * Groups the peer device key records listed for one member principal.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.PrincipalId

data class MemberPrivatePeers(
    val principalId: PrincipalId,
    val peers: List<MemberPrivatePeer>,
)
