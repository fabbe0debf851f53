/*
 * One verifier result: an item id, its verdict and an optional reason.
 */
package com.dordatro.desktop.core.agent.finalize

data class VerificationRow(val id: String, val verdict: VerificationVerdict, val reason: VerificationReason?)
