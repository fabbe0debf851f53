package com.dordatro.desktop.core.agent.finalize

/**
 * @property mapped the stripped text
 * @property claims the claim spans of the stripped text
 * @property code the code regions of the stripped text
 */
class StrippedAnswer(
    val mapped: MappedText,
    val claims: List<ClaimSpan>,
    val code: CodeRegions,
)
