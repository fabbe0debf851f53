package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId

/**
 * Per-run handles for sources (`src_N`, in manifest order) and units (`u_N`, in first-appearance
 * order), resolved only against what this instance issued.
 */
class RunHandles(
    manifest: SourceManifest,
) {
    private val sourcesByHandle =
        manifest.entries
            .withIndex()
            .associate { (i, entry) -> "src_${i + 1}" to entry }
    /**
     * If two manifest entries share a version, the later handle wins here.
     */
    private val handleByVersion =
        sourcesByHandle.entries.associate { (handle, entry) -> entry.documentVersionId to handle }

    private val unitHandles = LinkedHashMap<UnitId, String>()
    private val unitsByHandle = HashMap<String, UnitId>()
    private val unitVersions = HashMap<UnitId, DocumentVersionId>()

    /** The run snapshot's sources, in manifest order, paired with the handle minted for each. */
    fun getSources(): List<Pair<String, SourceManifestEntry>> = sourcesByHandle.entries.map { (h, e) -> h to e }

    /** The source this run opened for [handle], or null when the run did not open one. */
    fun source(handle: String): SourceManifestEntry? = sourcesByHandle[handle]

    /** The handle of the source with [versionId], or null when the manifest has no such version. */
    fun handleOf(versionId: DocumentVersionId): String? = handleByVersion[versionId]

    /**
     * Opens a unit, binding it to [from] the first time; later bindings are ignored.
     */
    @Synchronized
    fun unitHandle(
        unitId: UnitId,
        from: DocumentVersionId? = null,
    ): String {
        // Binds even when the unit already has a handle, so a unit first opened without a source
        // can gain one later.
        if (from != null) unitVersions.putIfAbsent(unitId, from)
        return unitHandles.getOrPut(unitId) {
            // Size is read before insertion, so handles run u_1, u_2, and so on, and are never
            // reused, as nothing is removed.
            val handle = "u_${unitHandles.size + 1}"
            unitsByHandle[handle] = unitId
            handle
        }
    }

    /**
     * The source the unit behind [handle] was opened from, or null when that source is unknown here.
     */
    @Synchronized
    fun sourceOfUnit(handle: String): SourceManifestEntry? {
        // Null when the handle was never issued, the unit has no source, or that version is not in
        // the manifest.
        val unit = unitsByHandle[handle] ?: return null
        val from = unitVersions[unit] ?: return null
        val sourceHandle = handleByVersion[from] ?: return null
        return sourcesByHandle[sourceHandle]
    }

    @Synchronized
    fun unit(handle: String): UnitId? = unitsByHandle[handle]
}
