package com.dordatro.desktop.core.domain.knowledge

/**
 * Units, locators and extraction report of a document version.
 * paragraphsByBlock maps a block index to its paragraph unit.
 */
data class VersionStructure(
    val units: List<AddressableUnit>,
    val locators: List<SourceLocator>,
    val report: ExtractionReport,
) {
    /**
     * Built once on first use. If two paragraphs share a block index, associateBy keeps the last.
     */
    private val paragraphsByBlock: Map<Int, AddressableUnit> by lazy {
        // The null check here keeps the !! below from throwing.
        units.filter { it.unitType == UnitType.PARAGRAPH && it.blockIndex != null }
            .associateBy { it.blockIndex!! }
    }

    fun paragraphForBlock(blockIndex: Int): AddressableUnit? = paragraphsByBlock[blockIndex]

    companion object {
        const val STRUCTURE_VERSION: Int = 1
    }
}
