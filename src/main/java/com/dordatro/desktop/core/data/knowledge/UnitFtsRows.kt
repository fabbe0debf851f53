package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.core.domain.knowledge.UnitType

/**
 * Pure policy for unit-FTS rows. Decides which units create an FTS row and which
 * locator rows are retrieval labels.
 */
object UnitFtsRows {

    /**
     * Retrievable answer content: paragraphs and sections only.
     */
    fun isIndexed(unit: AddressableUnit): Boolean =
        unit.unitType == UnitType.PARAGRAPH || unit.unitType == UnitType.SECTION

    /**
     * Retrieval labels only, as a positive allowlist:
     * - HEADING_PATH: the section label;
     * - PAGE_LABEL: stated document identifiers;
     * - BATES: legal-discovery identifiers.
     */
    fun isLabel(type: LocatorType): Boolean =
        type == LocatorType.HEADING_PATH ||
            type == LocatorType.PAGE_LABEL ||
            type == LocatorType.BATES

    /**
     * Collapse each unit's label locator rows into one space-separated string, in the
     * order the rows are given.
     */
    fun labelsByUnit(locators: List<SourceLocator>): Map<UnitId, String> =
        locators.filter { isLabel(it.locatorType) }
            .groupBy { it.unitId }
            .mapValues { (_, rows) -> rows.joinToString(" ") { it.rawValue } }
}
