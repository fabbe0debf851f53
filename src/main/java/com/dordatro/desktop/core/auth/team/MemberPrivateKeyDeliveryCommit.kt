/*
 * Groups a delivery task with its list of member private key wraps and a signature.
 */
package com.dordatro.desktop.core.auth.team

class MemberPrivateKeyDeliveryCommit(
    val task: MemberPrivateKeyDeliveryTask,
    val wraps: List<MemberPrivateKeyWrap>,
    val signature: ByteArray
)
