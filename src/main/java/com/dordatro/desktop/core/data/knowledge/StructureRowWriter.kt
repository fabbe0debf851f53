/*
 * Writes one document version's extracted structure and checks whether a version already carries
 * it. The insert runs in a fixed order: units with a full-text row for the indexed ones, then
 * locators, the extraction report and the chunk-unit links. After those, it sets the version's
 * structure marker to 2 and bumps the raw-structure generation. The insert never opens or commits
 * a transaction, so the caller must already be inside one for the rows to land together.
 * `hasCurrentStructure` reads back the same marker value that the insert writes.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

/**
 * Writes the structure rows (units + locators + unit FTS + extraction report +
 * chunk-unit links) inside an already-open workspace transaction.
 */
internal class StructureRowWriter(
    private val database: WorkspaceDatabase,
) {
    private val generations = MaterializationGenerationWriter(database)

    fun insertInCurrentTransaction(structure: VersionStructure, chunkLinks: List<ChunkUnitLink>) {
        // Labels are grouped from all locators before any unit is written; a unit with no locators
        // gets a null `locators` column.
        val labels = UnitFtsRows.labelsByUnit(structure.locators)
        for (unit in structure.units) {
            insertUnit(unit)
            // Only units that `UnitFtsRows.isIndexed` accepts get a full-text row; the rest are
            // stored as units only.
            if (UnitFtsRows.isIndexed(unit)) {
                // Reads back the unit just inserted to get its `internal_id`, which becomes the
                // FTS `rowid`. `executeAsOne` throws unless exactly one row matches, so the insert
                // must come first.
                val internalId = database.addressableUnitQueries.selectUnitById(unit.id.value)
                    .executeAsOne().internal_id
                database.addressableUnitFtsQueries.insertUnitFtsRow(
                    rowid = internalId,
                    text = unit.text,
                    locators = labels[unit.id],
                    brain_id = unit.brainId.value,
                    document_id = unit.documentId.value,
                    unit_id = unit.id.value,
                )
            }
        }
        // Locators are written after every unit, so each `unit_id` names a unit row already
        // written in this transaction.
        for (locator in structure.locators) insertLocator(locator)
        with(structure.report) {
            // Counts are widened to Long; a null `pageCount` stays null, and the warning list is
            // packed into one column by `ExtractionWarningCodec`.
            database.extractionReportQueries.upsertReport(
                document_version_id = documentVersionId.value,
                page_count = pageCount?.toLong(),
                pages_with_text = pagesWithText.toLong(),
                pages_empty = pagesEmpty.toLong(),
                pages_failed = pagesFailed.toLong(),
                pages_images_without_text = pagesImagesWithoutText.toLong(),
                unit_count = unitCount.toLong(),
                warnings = ExtractionWarningCodec.encode(warnings),
            )
        }
        for (link in chunkLinks) {
            // The link position is stored as a Long alongside the chunk and unit ids.
            database.chunkUnitQueries.insertChunkUnit(link.chunkId.value, link.unitId.value, link.position.toLong())
        }
        // 2 is the current structure version marker.
        database.documentQueries.updateStructureVersion(
            2L,
            structure.report.documentVersionId.value,
        )
        // Called last, after the marker is set, with the raw-structure capability for this
        // version.
        generations.bump(structure.report.documentVersionId, MaterializationCapability.RAW_STRUCTURE, true)
    }

    /** True only when the version row exists and carries the current structure version marker. */
    fun hasCurrentStructure(versionId: DocumentVersionId): Boolean {
        // A missing version row gives false rather than throwing.
        val marker = database.documentQueries.selectVersionById(versionId.value).executeAsOneOrNull()
            ?: return false
        // Exact equality with 2, so a null or different marker gives false. The value must stay in
        // step with the one `insertInCurrentTransaction` writes.
        return marker.structure_version == 2L
    }

    /**
     * Enums are stored by `name`, and optional fields such as subclass, parent, page, level and
     * block index are written as null when absent.
     */
    private fun insertUnit(unit: AddressableUnit) {
        database.addressableUnitQueries.insertUnit(
            id = unit.id.value,
            brain_id = unit.brainId.value,
            document_id = unit.documentId.value,
            document_version_id = unit.documentVersionId.value,
            unit_type = unit.unitType.name,
            unit_subclass = unit.unitSubclass?.name,
            sequence = unit.sequence.toLong(),
            parent_unit_id = unit.parentUnitId?.value,
            page_number = unit.pageNumber?.toLong(),
            level = unit.level?.toLong(),
            block_index = unit.blockIndex?.toLong(),
            text = unit.text,
            extraction_method = unit.extractionMethod.name,
            has_images = unit.hasImages,
            char_count = unit.charCount.toLong(),
            content_hash = unit.contentHash,
        )
    }

    /**
     * The locator type and origin are stored by `name`; the optional range ends become null when
     * unset.
     */
    private fun insertLocator(locator: SourceLocator) {
        database.sourceLocatorQueries.insertLocator(
            id = locator.id.value,
            document_version_id = locator.documentVersionId.value,
            unit_id = locator.unitId.value,
            locator_type = locator.locatorType.name,
            raw_value = locator.rawValue,
            normalized_value = locator.normalizedValue,
            range_start = locator.rangeStart?.toLong(),
            range_end = locator.rangeEnd?.toLong(),
            confidence = locator.confidence,
            origin = locator.origin.name,
        )
    }
}
