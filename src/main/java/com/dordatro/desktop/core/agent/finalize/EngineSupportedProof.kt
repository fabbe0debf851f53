/*
 * Immutable value pairing a sentinel, skip class and recognizer version; unit id defaults null.
 */
package com.dordatro.desktop.core.agent.finalize

data class EngineSupportedProof(
    val sentinel: RequestSentinel,
    val skipClass: SkipClass,
    val recognizerVersion: Int,
    val unitId: String? = null,
)
