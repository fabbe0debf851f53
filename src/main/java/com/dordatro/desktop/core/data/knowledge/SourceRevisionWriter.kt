package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.knowledge.revision.SourceRevision
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

/**
 * Computes and persists a version's Source Revision. Callers invoke it inside their
 * own open transaction.
 */
class SourceRevisionWriter(private val database: WorkspaceDatabase) {

    /** Call inside an open caller-owned transaction. Returns the computed revision id. */
    fun writeInCurrentTransaction(
        versionId: DocumentVersionId,
        canonicalText: String,
        units: List<AddressableUnit>,
        extractorVersion: Int,
        structureVersion: Int,
    ): String {
        // Units are sorted by sequence so the revision doesn't depend on the caller's list order;
        // reordering units changes the revision.
        val material = SourceRevision.Material(
            versionId = versionId,
            canonicalTextSha256 = SourceRevision.sha256Hex(canonicalText),
            unitContentHashes = units.sortedBy { it.sequence }.map { it.contentHash },
            structureVersion = structureVersion,
            extractorVersion = extractorVersion,
        )
        val revision = SourceRevision.compute(material)
        // Written in the caller's transaction so the revision commits or rolls back together with
        // the units it was computed from.
        database.documentQueries.updateVersionSourceRevision(revision, versionId.value)
        return revision
    }

    /**
     * Call inside an open caller-owned transaction: recomputes the revision from the stored
     * canonical text and the version's current units. Returns null if the version or its
     * text is missing.
     */
    fun recomputeInCurrentTransaction(versionId: DocumentVersionId): String? {
        val version = database.documentQueries.selectVersionById(versionId.value).executeAsOneOrNull()
        val text = database.documentQueries.selectTextForVersion(versionId.value).executeAsOneOrNull()
        // Both the version row and its canonical text are required; missing either leaves the
        // stored revision untouched.
        if (version == null || text == null) return null
        // Not re-sorted here: the query must return hashes in sequence order, or this revision
        // will differ from writeInCurrentTransaction's for the same units.
        val unitHashes = database.addressableUnitQueries.selectUnitHashesForVersion(versionId.value)
            .executeAsList().map { it.content_hash }
        // Structure and extractor versions come from the stored version row, not from the caller.
        val revision = SourceRevision.compute(
            SourceRevision.Material(
                versionId = versionId,
                canonicalTextSha256 = SourceRevision.sha256Hex(text.canonical_text),
                unitContentHashes = unitHashes,
                structureVersion = version.structure_version.toInt(),
                extractorVersion = version.extractor_version.toInt(),
            ),
        )
        database.documentQueries.updateVersionSourceRevision(revision, versionId.value)
        return revision
    }
}
