/*
 * Per-page extraction result: page number, text and image presence, failure, optional label.
 */
package com.dordatro.desktop.core.domain.document

data class PageExtraction(
    val pageNumber: Int,
    val hasText: Boolean,
    val hasImages: Boolean,
    val failed: Boolean,
    val label: String? = null,
)
