package com.dordatro.desktop.core.domain.knowledge

/**
 * Each kind travels in an ExtractionWarning, which may name the first and last page covered.
 */
enum class ExtractionWarningKind {
    /** Extraction finished but recovered no text for some pages. */
    PAGES_WITHOUT_TEXT,
    /** Some pages hold images but no text at all. */
    PAGES_IMAGES_WITHOUT_TEXT,
    /** One or more pages failed extraction outright. */
    PAGES_FAILED,
    /** The document declared no page count; all page stats are vacuous. */
    PAGE_COUNT_UNKNOWN,
    /** Some pages contained images, received OCR, and recovered non-empty text. */
    PAGES_TEXT_FROM_OCR,
}
