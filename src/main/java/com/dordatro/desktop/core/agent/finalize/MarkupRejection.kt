/*
 * Signals rejected markup with a reason, an offset and optional context.
 */
package com.dordatro.desktop.core.agent.finalize

/**
 * The message is the reason's name, and suppression and stack-trace capture are both turned off.
 */
internal class MarkupRejection(
    val reason: UnsafeMarkup,
    val offset: Int,
    val claimId: String? = null,
    val detail: String? = null,
) : RuntimeException(reason.name, null, false, false)
