package com.dordatro.desktop.core.auth.team

/**
 * A signed BRAIN key-delivery commit and the backend task it targets.
 *
 * @property task the key-delivery task this commit answers.
 * @property wraps the key wraps for the task's targets.
 * @property recoveryWrap the recovery wrap for the new epoch.
 * @property signature Ed25519 signature over the commit.
 */
class BrainKeyDeliveryCommit(
    val task: BrainKeyDeliveryTask,
    val wraps: List<BrainKeyWrap>,
    val recoveryWrap: BrainRecoveryWrap,
    val signature: ByteArray,
)
