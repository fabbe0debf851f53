/*
 * Enumerates the purposes an asset serves, such as search or OCR.
 */
package com.dordatro.desktop.core.assets

public enum class AssetPurpose {
    PII_PROTECTION,
    SEARCH,
    LANGUAGE_DETECTION,
    OCR,
    AI_RUNTIME,
}
