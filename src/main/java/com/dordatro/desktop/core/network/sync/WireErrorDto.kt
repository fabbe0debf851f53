package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

/**
 * Application-level sync error envelope. Only [code] is required; the rest
 * fall back to their defaults when absent.
 */
@Serializable
public data class WireErrorDto(
    public val code: String,
    public val message: String = "",
    public val retryable: Boolean = false,
    public val failedLocalSeq: String? = null,
    public val authorMaxLocalSeq: String? = null,
    public val accepted: List<AcceptedEntryDto> = emptyList(),
)
