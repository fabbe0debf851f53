package com.dordatro.desktop.core.ocr

/**
 * Failure kinds carried by OcrException; load raises UNAVAILABLE and CORRUPT.
 */
internal enum class OcrError {
    UNAVAILABLE,
    CORRUPT,
    FAILED,
}
