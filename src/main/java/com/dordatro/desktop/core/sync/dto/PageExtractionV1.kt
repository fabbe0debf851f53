package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-page extraction stats sub-object.
 */
@Serializable
data class PageExtractionV1(
    @SerialName("pageNumber") val pageNumber: Int,
    @SerialName("hasText") val hasText: Boolean,
    @SerialName("hasImages") val hasImages: Boolean,
    @SerialName("failed") val failed: Boolean,
    @SerialName("label") val label: String? = null,
)
