/*
 * Declares the storage contract for folder auto-sync: registering and scanning folders within a
 * brain, per-document sync choices, tracked documents with their folder paths and missing state,
 * and ignored paths per folder. Reads and writes are suspend functions, while the observe methods
 * return Flow streams that callers collect to follow changing lists and maps.
 */
package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.autosync.IgnoredPath
import com.dordatro.desktop.core.domain.autosync.TrackedDocument
import com.dordatro.desktop.core.domain.autosync.TrackedLink
import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId as FolderId
import com.dordatro.desktop.core.domain.knowledge.Source
import java.time.Instant
import kotlinx.coroutines.flow.Flow

interface AutoSyncRepository {
    suspend fun addFolder(folder: AutoSyncFolder)
    suspend fun getFolder(id: FolderId): AutoSyncFolder?
    suspend fun listFolders(brainId: BrainId): List<AutoSyncFolder>
    suspend fun listAllFolders(): List<AutoSyncFolder>
    /**
     * Returns a Flow of the brain's folder list rather than one snapshot, so a collector can
     * receive later lists.
     */
    fun observeFolders(brainId: BrainId): Flow<List<AutoSyncFolder>>
    suspend fun setFolderEnabled(id: FolderId, enabled: Boolean)
    suspend fun recordFolderScan(id: FolderId, at: Instant, status: FolderStatus)

    /**
     * Time is passed in here, as in recordFolderScan, markMissing, revive and linkPath, so the
     * caller decides the timestamp.
     */
    suspend fun unlinkFolder(id: FolderId, now: Instant): Int

    suspend fun setChoice(documentId: DocumentId, brainId: BrainId, choice: AutoSyncChoice)
    /**
     * Pins are keyed by DocumentId, so each emitted map holds at most one AutoSyncChoice per
     * document.
     */
    fun observePins(brainId: BrainId): Flow<Map<DocumentId, AutoSyncChoice>>

    fun observeTracked(brainId: BrainId): Flow<Map<DocumentId, TrackedRow>>
    suspend fun listCandidates(brainId: BrainId): List<TrackedDocument>
    suspend fun listLinks(folderId: FolderId): List<TrackedLink>
    suspend fun currentPath(documentId: DocumentId): String?
    suspend fun recordObserved(
        documentId: DocumentId,
        brainId: BrainId,
        lastSeen: Instant?,
        errorCode: String?,
    )
    suspend fun markMissing(documentId: DocumentId, now: Instant): Boolean
    suspend fun revive(documentId: DocumentId, now: Instant): Boolean
    /**
     * The alias parameter is nullable, so a path can be linked with no Source.
     */
    suspend fun linkPath(
        documentId: DocumentId,
        brainId: BrainId,
        folderId: FolderId,
        relativePath: String,
        alias: Source?,
        now: Instant,
    ): Boolean
    /**
     * Ignored paths are scoped to one folder, and forgetIgnored picks one by folder id plus
     * relative path.
     */
    suspend fun listIgnored(folderId: FolderId): List<IgnoredPath>
    suspend fun forgetIgnored(folderId: FolderId, relativePath: String)
}
