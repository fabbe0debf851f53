/*
 * Keeps at most one open database handle per workspace id, in a map that is also the lock. Handles
 * are opened through WorkspaceDatabaseFactory with a key provider scoped to that workspace.
 * Workspace file paths and the workspace key alias are built only after validate accepts the id.
 * Closing, deleting files and deleting keys are separate steps. deleteDatabaseFiles refuses while
 * a handle is open. delete closes the handle itself, removes the files and the key, and logs
 * failures instead of throwing.
 */
package com.dordatro.desktop.core.database

import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ScreenSecretIndex
import com.dordatro.desktop.core.data.team.DefaultTeamBrainKeyStore
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.security.SecretStore

import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.stream.Stream

class WorkspaceDatabaseManager internal constructor(
    private val workspacesRoot: Path,
    private val secretStore: SecretStore,
    private val clock: Clock,
    private val logger: Logger,
) : AutoCloseable {
    /**
     * Insertion-ordered map that also serves as the monitor for every method reading or changing
     * it, so opens and closes of one workspace cannot interleave.
     */
    private val openHandles: LinkedHashMap<WorkspaceId, WorkspaceDatabaseHandle> = LinkedHashMap()

    fun open(
        workspaceId: WorkspaceId,
        type: String,
    ): WorkspaceDatabaseHandle =
        synchronized(openHandles) {
            // A cached handle is returned as is, so type only matters on the first open of a
            // workspace.
            openHandles[workspaceId] ?: run {
                val file = databaseFile(workspaceId)
                // Creates the root directory before the factory opens a file inside it; this does
                // nothing if the directory already exists.
                Files.createDirectories(workspacesRoot)
                // The handle is cached only after open() returns, so if it throws nothing is
                // stored and a later call tries again.
                WorkspaceDatabaseFactory(
                    file,
                    workspaceId,
                    type,
                    WorkspaceDatabaseKeyProvider(secretStore, workspaceId),
                    clock,
                    logger,
                ).open().also { openHandles[workspaceId] = it }
            }
        }

    fun opened(workspaceId: WorkspaceId): WorkspaceDatabaseHandle? =
        synchronized(openHandles) {
            openHandles[workspaceId]
        }

    fun closeWorkspace(workspaceId: WorkspaceId) {
        synchronized(openHandles) {
            // The handle is removed before it is closed, so the map never keeps a handle whose
            // close has been attempted.
            openHandles.remove(workspaceId)?.close()
        }
    }

    fun countPendingOutbox(workspaceId: WorkspaceId): Long =
        synchronized(openHandles) {
            // Opens the workspace as TEAM if it is not open yet, and it stays open afterwards;
            // open re-enters the same monitor, which JVM monitors allow.
            val handle = openHandles[workspaceId] ?: open(workspaceId, "TEAM")
            handle.database.workspaceSyncQueries
                .countPendingOutbox()
                .executeAsOne()
        }

    fun deleteWorkspaceKey(workspaceId: WorkspaceId) {
        validate(workspaceId)
        secretStore.delete(WorkspaceDatabaseKeyProvider.alias(workspaceId))
    }

    fun deleteTeamKeyMaterial(
        workspaceId: WorkspaceId,
        organizationId: OrganizationId,
    ) {
        validate(workspaceId)
        // Aliases are deleted in list order, and ScreenSecretIndex cleanup runs after them.
        listOf(
            WorkspaceDatabaseKeyProvider.alias(workspaceId),
            DefaultTeamBrainKeyStore.directoryAlias(organizationId.value),
            DefaultTeamBrainKeyStore.directoryEpochAlias(organizationId.value),
            OrgRecoveryKeyStore.alias(organizationId),
        ).forEach(secretStore::delete)
        ScreenSecretIndex.deleteAll(secretStore, organizationId)
    }

    /** Files only; the database must be closed first. */
    fun deleteDatabaseFiles(workspaceId: WorkspaceId) {
        synchronized(openHandles) {
            // Throws IllegalStateException while the workspace is still open, so closeWorkspace
            // must come first.
            check(openHandles[workspaceId] == null) {
                "Workspace database must be closed before deletion"
            }
            val file = databaseFile(workspaceId)
            // SQLite sidecars share the base name, so workspace_abc.sqlite also gives
            // workspace_abc.sqlite-wal, -shm and -journal; files that are missing are skipped.
            listOf(file, file.sidecar("-wal"), file.sidecar("-shm"), file.sidecar("-journal")).forEach {
                Files.deleteIfExists(it)
            }
        }
    }

    /** Deletes the workspace data directory, deepest entries first. */
    fun deleteWorkspaceFiles(workspaceId: WorkspaceId) {
        val root = workspaceDataDirectory(workspaceId)
        if (!Files.exists(root)) return
        // Reverse order puts children before their parents, e.g. root/a/b before root/a before
        // root, so each directory is empty when it is deleted; use closes the walk stream.
        Files.walk(root).use { files: Stream<Path> ->
            files.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
    }

    fun workspaceDataDirectory(workspaceId: WorkspaceId): Path {
        val id = validate(workspaceId)
        val base = workspacesRoot.toAbsolutePath().normalize()
        val result = base.resolve(id).normalize()
        // For id abc under /data/ws, the result is /data/ws/abc, whose parent equals base; any
        // result that lands elsewhere is rejected.
        require(result.parent == base) { "Workspace directory escaped its fixed parent" }
        return result
    }

    fun closeAll() =
        synchronized(openHandles) {
            // Closes every cached handle in insertion order, then empties the map so later open
            // calls create fresh handles.
            openHandles.values.forEach(WorkspaceDatabaseHandle::close)
            openHandles.clear()
        }

    fun delete(workspaceId: WorkspaceId) =
        synchronized(openHandles) {
            // Closes an open handle instead of refusing as deleteDatabaseFiles does.
            openHandles.remove(workspaceId)?.close()
            val file = databaseFile(workspaceId)
            listOf(file, file.sidecar("-wal"), file.sidecar("-shm"), file.sidecar("-journal")).forEach {
                // Each file is tried on its own, and a failure logs only the exception's class
                // name.
                try {
                    Files.deleteIfExists(it)
                } catch (e: Exception) {
                    val cause = e::class.simpleName ?: "unknown"
                    logger.warn("workspace_database_delete_failed", "cause" to cause)
                }
            }
            // Runs even if file deletions failed.
            try {
                secretStore.delete(WorkspaceDatabaseKeyProvider.alias(workspaceId))
            } catch (e: Exception) {
                val cause = e::class.simpleName ?: "unknown"
                logger.warn("workspace_key_delete_failed", "cause" to cause)
            }
        }

    override fun close() = closeAll()

    private fun databaseFile(workspaceId: WorkspaceId): Path {
        val id = validate(workspaceId)
        return workspacesRoot.resolve("workspace_$id.sqlite")
    }

    private fun validate(workspaceId: WorkspaceId): String {
        val id = workspaceId.value
        // Accepts only non-empty ids made of letters, digits, '-' and '_', so '/' and '.' can
        // never appear in a path component.
        require(id.isNotEmpty() && id.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            "workspace id is not a safe file name component"
        }
        return id
    }

    /**
     * Appends the suffix to the file name, in the same directory.
     */
    private fun Path.sidecar(suffix: String): Path = resolveSibling(fileName.toString() + suffix)
}
