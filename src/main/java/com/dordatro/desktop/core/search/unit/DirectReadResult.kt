/*
 * Lists every outcome a direct read can give as sealed variants that callers branch on; only Found
 * carries extracted text, with its warnings and a truncated flag.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning

sealed interface DirectReadResult {
    data class Found(
        val units: List<AddressableUnit>,
        val text: String,
        val warnings: List<ExtractionWarning>,
        val truncated: Boolean,
    ) : DirectReadResult

    data class Unreadable(
        val unit: AddressableUnit,
        val method: ExtractionMethod,
    ) : DirectReadResult

    /**
     * Used when the locator matches more than one candidate, so the caller can choose among them.
     */
    data class NotUniquelyIdentified(
        val candidates: List<LocatorMatch>,
    ) : DirectReadResult

    /**
     * Maximum is nullable, so this result may carry no upper bound.
     */
    data class OutOfRange(
        val maximum: Int?,
    ) : DirectReadResult

    data object Unavailable : DirectReadResult
}
