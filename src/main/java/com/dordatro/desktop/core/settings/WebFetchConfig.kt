package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Limits for fetching web pages: request timeout in seconds, maximum response
 * size in bytes and maximum number of redirects to follow.
 */
@Serializable
data class WebFetchConfig(
    val timeoutSeconds: Int = 30,
    val maxBytes: Long = 20 * 1024 * 1024,
    val maxRedirects: Int = 5,
)
