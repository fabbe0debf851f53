package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.domain.document.SupportedDocumentType

/**
 * Result of checking that the places which describe the importable file types
 * agree with each other.
 *
 * @property missingExtractors Types declared without an extractor behind them.
 * @property claimedTwice Types claimed more than once.
 * @property strayExtensions Extensions that belong to no declared type.
 * @property pickerMismatch Types where the file picker and the declaration disagree.
 */
public data class ParityReport(
    val missingExtractors: Set<SupportedDocumentType>,
    val claimedTwice: Set<SupportedDocumentType>,
    val strayExtensions: Set<String>,
    val pickerMismatch: Set<SupportedDocumentType>,
) {
    /**
     * True only when all four sets are empty, so a single stray extension or mismatched type makes
     * the whole report inconsistent.
     */
    public val consistent: Boolean
        get() = listOf(missingExtractors, claimedTwice, strayExtensions, pickerMismatch).all { it.isEmpty() }
}
