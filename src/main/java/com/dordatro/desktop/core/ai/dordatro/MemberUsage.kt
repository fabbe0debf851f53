package com.dordatro.desktop.core.ai.dordatro

/**
 * Token usage of one team member.
 *
 * @property cap the member's cap in tokens, or `null` when none is set.
 * @property used tokens billed to the member.
 * @property reserved tokens reserved for the member.
 * @property warning the member's usage warning state.
 */
public data class MemberUsage(
    val cap: Long?,
    val used: Long,
    val reserved: Long,
    val warning: UsageWarning,
)
