package com.dordatro.desktop.core.pii

/**
 * A detected language code plus the detection confidence.
 */
data class DetectedLanguage(
    val code: String,
    val confidence: Double,
)
