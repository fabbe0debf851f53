package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Asset download settings. [validate] reports a non-HTTPS [baseUrl] (unless
 * [allowInsecureBaseUrl] is set) and a negative [diskHeadroomMb].
 */
@Serializable
data class AssetsConfig(
    val baseUrl: String = "https://cdn.example/assets",
    val connectTimeoutSeconds: Int = 15,
    val socketTimeoutSeconds: Int = 30,
    val diskHeadroomMb: Int = 256,
    val allowInsecureBaseUrl: Boolean = false,
) {
    /**
     * Collects every failing check; an empty list means valid.
     */
    fun validate(): List<ConfigError> = buildList {
        if (!allowInsecureBaseUrl && !baseUrl.startsWith("https://")) add(ConfigError.AssetsUrlNotHttps)
        // Zero headroom passes; only negative values are reported.
        if (diskHeadroomMb < 0) add(ConfigError.AssetsHeadroomNegative)
    }
}
