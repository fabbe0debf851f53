/*
 * Holds one serializable text block with its heading path, anchor, OCR flag and optional row
 * range.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input.
 */
@Serializable
data class CanonicalBlockV1(
    val text: String,
    val headingPath: List<String>,
    val anchorType: String,
    val anchorData: String,
    val ocr: Boolean = false,
    val rowStart: Int? = null,
    val rowEnd: Int? = null,
)
