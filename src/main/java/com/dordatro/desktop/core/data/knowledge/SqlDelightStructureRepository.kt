/*
 * Reads document structure from the workspace database and turns the rows into domain objects:
 * addressable units such as pages, paragraphs and sections, source locators, links from chunks to
 * units, and extraction reports. Every public method runs its query inside the private read
 * helper, which moves the work onto the I/O dispatcher and wraps unexpected failures. Methods that
 * take collections of ids either return early on empty input or split the ids into batches of
 * ID_BATCH, so each IN list stays bounded. The class holds no state beyond the database handle and
 * the dispatcher.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionReport
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * SQLDelight-backed implementation of the structure-layer repositories.
 *
 * Each read hops to the injected [ioDispatcher] and translates a raw SQLDelight/JDBC
 * failure into a [DocumentException]; our own [DocumentException] and cancellation pass
 * through unchanged.
 */
class SqlDelightStructureRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : UnitRepository, LocatorRepository, ExtractionReportRepository {

    /**
     * These are getters, not stored fields, so each use fetches the query object from database
     * again.
     */
    private val units get() = database.addressableUnitQueries
    private val locators get() = database.sourceLocatorQueries
    private val reports get() = database.extractionReportQueries
    private val chunkUnits get() = database.chunkUnitQueries

    // ---- UnitRepository ----

    override suspend fun getUnits(versionId: DocumentVersionId): List<AddressableUnit> = read {
        units.selectUnitsForVersion(versionId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun getUnit(id: UnitId): AddressableUnit? = read {
        // executeAsOneOrNull gives null when no row matches, and throws if more than one row comes
        // back; read then wraps that throw as a DatabaseFailure.
        units.selectUnitById(id.value).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun getUnits(ids: Collection<UnitId>): List<AddressableUnit> = read {
        // An empty collection returns an empty list without running a query. Unlike getTitles and
        // getLocatorsForUnits, the ids are bound into a single query without batching.
        if (ids.isEmpty()) {
            emptyList()
        } else {
            units.selectUnitsByIds(ids.map { it.value }).executeAsList().map { it.toDomain() }
        }
    }

    override suspend fun getPageUnit(versionId: DocumentVersionId, pageNumber: Int): AddressableUnit? = read {
        // Takes the first row of a list instead of using executeAsOneOrNull, so several PAGE rows
        // for one page number yield one unit rather than an error.
        units.selectUnitByTypeAndPage(versionId.value, "PAGE", pageNumber.toLong())
            .executeAsList()
            .firstOrNull()
            ?.toDomain()
    }

    override suspend fun getParagraphsOnPages(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
    ): List<AddressableUnit> = read {
        // Shares its query with getPageUnits; only the unit type string differs.
        units.selectUnitsByTypeInPageRange(
            versionId.value,
            "PARAGRAPH",
            firstPage.toLong(),
            lastPage.toLong(),
        ).executeAsList().map { it.toDomain() }
    }

    override suspend fun getParagraphsAfterSequence(
        versionId: DocumentVersionId,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = read {
        // afterSequence and limit let a caller page through paragraphs by passing the last
        // sequence it received.
        units.selectParagraphsAfterSequence(versionId.value, afterSequence.toLong(), limit.toLong())
            .executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun getParagraphsOnPagesAfterSequence(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = read {
        units.selectParagraphsAfterSequenceOnPages(
            versionId.value,
            firstPage.toLong(),
            lastPage.toLong(),
            afterSequence.toLong(),
            limit.toLong(),
        ).executeAsList().map { it.toDomain() }
    }

    override suspend fun getParagraphsUnderSectionAfterSequence(
        sectionId: UnitId,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = read {
        units.selectParagraphsAfterSequenceUnderSection(sectionId.value, afterSequence.toLong(), limit.toLong())
            .executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun getPageUnits(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
    ): List<AddressableUnit> = read {
        units.selectUnitsByTypeInPageRange(
            versionId.value,
            "PAGE",
            firstPage.toLong(),
            lastPage.toLong(),
        ).executeAsList().map { it.toDomain() }
    }

    override suspend fun countParagraphs(versionId: DocumentVersionId): Int = read {
        // The SQL count arrives as a Long and is narrowed to Int here.
        units.countParagraphsForVersion(versionId.value).executeAsOne().toInt()
    }

    override suspend fun countParagraphsOnPages(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
    ): Int = read {
        units.countParagraphsOnPages(versionId.value, firstPage.toLong(), lastPage.toLong())
            .executeAsOne().toInt()
    }

    override suspend fun countParagraphsUnderSection(sectionId: UnitId): Int = read {
        units.countParagraphsUnderSection(sectionId.value).executeAsOne().toInt()
    }

    override suspend fun getParagraphsUnderSection(sectionId: UnitId): List<AddressableUnit> = read {
        units.selectParagraphsUnderSection(sectionId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun getPageCount(versionId: DocumentVersionId): Int? = read {
        // MAX over zero rows yields one row holding NULL, so a version with no units gives null
        // here rather than 0.
        units.selectMaxPageForVersion(versionId.value).executeAsOneOrNull()?.MAX?.toInt()
    }

    override suspend fun getTitles(versionIds: Collection<DocumentVersionId>): Map<DocumentVersionId, String> =
        read {
            // Ids are made distinct before batching, so repeats neither use up batch slots nor
            // produce duplicate rows. For example, 1,200 distinct ids become batches of 500, 500
            // and 200, one query each. Versions with no matching row are missing from the result
            // map, and if a version appears in several rows, associate keeps the last text.
            versionIds.map { it.value }
                .distinct()
                .chunked(ID_BATCH)
                .flatMap { batch -> units.selectFirstSectionTextForVersions(batch).executeAsList() }
                .associate { DocumentVersionId(it.document_version_id) to it.text }
        }

    override suspend fun getUnitIdsForChunks(
        chunkIds: Collection<DocumentChunkId>,
    ): Map<DocumentChunkId, List<UnitId>> = read {
        if (chunkIds.isEmpty()) {
            emptyMap()
        } else {
            // groupBy keeps row order within each list. Chunks with no linked units are left out
            // of the map rather than mapped to an empty list.
            chunkUnits.selectUnitIdsForChunks(chunkIds.map { it.value })
                .executeAsList()
                .groupBy(
                    keySelector = { DocumentChunkId(it.chunk_id) },
                    valueTransform = { UnitId(it.unit_id) },
                )
        }
    }

    // ---- LocatorRepository ----

    override suspend fun getLocatorsForUnit(unitId: UnitId): List<SourceLocator> = read {
        locators.selectLocatorsForUnit(unitId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun getLocatorsForUnits(
        unitIds: Collection<UnitId>,
    ): Map<UnitId, List<SourceLocator>> {
        // The empty check runs before read, so empty input returns at once with no dispatcher
        // switch.
        if (unitIds.isEmpty()) return emptyMap()
        return read {
            // Rows are grouped by each locator's own unitId after mapping, so units without
            // locators are missing from the map.
            unitIds.map { it.value }
                .chunked(ID_BATCH)
                .flatMap { batch -> locators.selectLocatorsForUnits(batch).executeAsList() }
                .map { it.toDomain() }
                .groupBy { it.unitId }
        }
    }

    override suspend fun findLocators(
        versionId: DocumentVersionId,
        type: LocatorType,
        normalizedValue: String,
    ): List<SourceLocator> = read {
        // The locator type is matched by its enum name. This method matches the whole normalized
        // value; findLocatorsContaining passes a fragment to a different query.
        locators.selectLocatorsByValue(versionId.value, type.name, normalizedValue)
            .executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun findLocatorsContaining(
        versionId: DocumentVersionId,
        type: LocatorType,
        normalizedFragment: String,
    ): List<SourceLocator> = read {
        locators.selectLocatorsContaining(versionId.value, type.name, normalizedFragment)
            .executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun findLocatorsOverlapping(
        versionId: DocumentVersionId,
        type: LocatorType,
        start: Int,
        end: Int,
    ): List<SourceLocator> = read {
        // end is bound before start in this call. Keep that order if the query's parameters
        // change.
        locators.selectLocatorsOverlappingRange(versionId.value, type.name, end.toLong(), start.toLong())
            .executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun getMaxRangeEnd(versionId: DocumentVersionId, type: LocatorType): Int? = read {
        // As with getPageCount, a version with no locators of this type gives null through the
        // nullable MAX column.
        locators.selectMaxRangeEndForVersion(versionId.value, type.name).executeAsOneOrNull()?.MAX?.toInt()
    }

    // ---- ExtractionReportRepository ----

    override suspend fun getReport(versionId: DocumentVersionId): ExtractionReport? = read {
        reports.selectReportForVersion(versionId.value).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun listReadyVersionsWithImagePagesWithoutText(): List<DocumentVersionId> = read {
        // Each returned value is wrapped directly with the DocumentVersionId constructor.
        reports.selectReadyVersionsWithImagePagesWithoutText()
            .executeAsList()
            .map(::DocumentVersionId)
    }

    override suspend fun getReportsForBrain(brainId: BrainId): Map<DocumentId, ExtractionReport> =
        read {
            // The map is keyed by document, so if two rows share a document_id, the later row
            // wins. page_count stays nullable, while the other counts are read as non-null and
            // narrowed to Int. Warnings are decoded from their stored form by
            // ExtractionWarningCodec.
            reports.selectReportsForBrain(brainId.value).executeAsList().associate { row ->
                DocumentId(row.document_id) to ExtractionReport(
                    documentVersionId = DocumentVersionId(row.document_version_id),
                    pageCount = row.page_count?.toInt(),
                    pagesWithText = row.pages_with_text.toInt(),
                    pagesEmpty = row.pages_empty.toInt(),
                    pagesFailed = row.pages_failed.toInt(),
                    pagesImagesWithoutText = row.pages_images_without_text.toInt(),
                    unitCount = row.unit_count.toInt(),
                    warnings = ExtractionWarningCodec.decode(row.warnings),
                )
            }
        }

    /**
     * The catch order matters. DocumentException and CancellationException are both subclasses of
     * Exception, so they must be rethrown before the general clause, or they would be wrapped.
     * Rethrowing cancellation unchanged lets coroutine cancellation propagate. Throwables that are
     * not Exceptions are not caught here.
     */
    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) {
        try {
            block()
        } catch (e: DocumentException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw DocumentException(DocumentError.DatabaseFailure, e)
        }
    }

    /**
     * ID_BATCH is used only by getTitles and getLocatorsForUnits.
     */
    private companion object {
        /** Maximum number of ids bound into one IN (...) query. */
        const val ID_BATCH = 500
    }
}
