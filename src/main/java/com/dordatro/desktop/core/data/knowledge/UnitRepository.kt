package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

/**
 * Storage seam for the addressable-unit layer.
 */
interface UnitRepository {
    /**
     * All units of one version. This overload and the id-batch one are abstract, so every
     * implementation must supply them, unlike the optional reads below, which throw unless
     * overridden.
     */
    suspend fun getUnits(versionId: DocumentVersionId): List<AddressableUnit>

    /** Point-read a single unit. */
    suspend fun getUnit(id: UnitId): AddressableUnit?

    /** Titles for a batch of versions; empty unless an implementation provides them. */
    suspend fun getTitles(versionIds: Collection<DocumentVersionId>): Map<DocumentVersionId, String> =
        emptyMap()

    /**
     * Batch form of getUnit. It shares its name with the version overload and is picked only by
     * argument type: a Collection<UnitId> selects this one, a DocumentVersionId the other.
     */
    suspend fun getUnits(ids: Collection<UnitId>): List<AddressableUnit>

    /** The page unit for `pageNumber`. */
    suspend fun getPageUnit(versionId: DocumentVersionId, pageNumber: Int): AddressableUnit?

    /** Paragraph units on the page range `[firstPage, lastPage]`. */
    suspend fun getParagraphsOnPages(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
    ): List<AddressableUnit>

    /** Paragraph units under a section unit. */
    suspend fun getParagraphsUnderSection(sectionId: UnitId): List<AddressableUnit>

    /** Number of pages of a version, or null when it has no page units. */
    suspend fun getPageCount(versionId: DocumentVersionId): Int?

    /**
     * Chunks → their attached unit ids.
     */
    suspend fun getUnitIdsForChunks(
        chunkIds: Collection<DocumentChunkId>,
    ): Map<DocumentChunkId, List<UnitId>>

    // Optional capabilities: implementations that don't override these throw.
    suspend fun getParagraphsAfterSequence(
        versionId: DocumentVersionId,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = error("keyset paging is unsupported")

    /** Keyset page of paragraph units on the page range `[firstPage, lastPage]`. */
    suspend fun getParagraphsOnPagesAfterSequence(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = error("keyset paging is unsupported")

    /** Keyset page of the paragraph children of one section unit. */
    suspend fun getParagraphsUnderSectionAfterSequence(
        sectionId: UnitId,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = error("keyset paging is unsupported")

    /** Page-kind units on the page range `[firstPage, lastPage]`. */
    suspend fun getPageUnits(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
    ): List<AddressableUnit> = error("page units are unsupported")

    /** Total paragraph units of a version. */
    suspend fun countParagraphs(versionId: DocumentVersionId): Int =
        error("counts are unsupported")

    /** Paragraph units on the page range `[firstPage, lastPage]`. */
    suspend fun countParagraphsOnPages(
        versionId: DocumentVersionId,
        firstPage: Int,
        lastPage: Int,
    ): Int = error("counts are unsupported")

    /** Paragraph units under a section unit. */
    suspend fun countParagraphsUnderSection(sectionId: UnitId): Int =
        error("counts are unsupported")
}
