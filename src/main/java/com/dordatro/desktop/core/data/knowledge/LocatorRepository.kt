package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.SourceLocator

/** Source locators. */
interface LocatorRepository {
    suspend fun getLocatorsForUnit(unitId: UnitId): List<SourceLocator>

    /** The locators of many units, grouped by unit id. */
    suspend fun getLocatorsForUnits(unitIds: Collection<UnitId>): Map<UnitId, List<SourceLocator>>

    /**
     * Exact match on the normalized form, so callers must normalize their lookup value the same
     * way the stored values were normalized.
     */
    suspend fun findLocators(
        versionId: DocumentVersionId,
        type: LocatorType,
        normalizedValue: String,
    ): List<SourceLocator>

    /** Locators of the version whose normalized value contains [normalizedFragment]. */
    suspend fun findLocatorsContaining(
        versionId: DocumentVersionId,
        type: LocatorType,
        normalizedFragment: String,
    ): List<SourceLocator>

    /**
     * Range query over rangeStart and rangeEnd within one version and one locator type.
     */
    suspend fun findLocatorsOverlapping(
        versionId: DocumentVersionId,
        type: LocatorType,
        start: Int,
        end: Int,
    ): List<SourceLocator>

    /** The highest range end of the version's locators of [type], or null. */
    suspend fun getMaxRangeEnd(versionId: DocumentVersionId, type: LocatorType): Int?
}
