package com.dordatro.desktop.core.assets

import com.dordatro.desktop.core.logging.Logger
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Owns the lifecycle of downloaded assets on disk:
 *
 *  - bytes are written under a per-file `.part` name inside the staging
 *    directory from [stagingDirectoryOf], never in place;
 *  - a group is installed into its revision directory only after every file
 *    hashes exactly, and an existing installed revision is moved aside
 *    ([RETIRED_SUFFIX]) before the new one is moved in; deletion of the old
 *    tree is deferred to [sweepRetired].
 *
 * Installation verification has two modes. A file smaller than
 * [largeFileBytes] is always fully hashed. A file at least [largeFileBytes]
 * large that carries a marker is trusted on size alone. Markers are written
 * only after a full hash.
 */
class AssetStore(
    private val userRoot: Path,
    private val machineRoot: Path?,
    /**
     * Extra read-only locations probed before the machine root, in order.
     * These are never written: staging and publish only ever touch [userRoot].
     */
    private val readOnlyRoots: List<Path> = emptyList(),
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val largeFileBytes: Long = DEFAULT_LARGE_FILE_BYTES,
) {

    /**
     * Emitted after a group has been published. Buffered so emitting does not
     * suspend the publisher.
     */
    private val _published = MutableSharedFlow<AssetGroup>(extraBufferCapacity = PUBLISHED_BUFFER)
    val published: SharedFlow<AssetGroup> = _published.asSharedFlow()

    /** The final directory for an accepted group's revision. */
    fun directoryOf(group: AssetGroup): Path = userRoot.resolve(group.directory).resolve(group.revision)

    /**
     * Where a group is staged before it is published.
     * Publish moves this whole directory over [directoryOf].
     */
    fun stagingDirectoryOf(group: AssetGroup): Path =
        userRoot.resolve(group.directory).resolve(group.revision + STAGING_SUFFIX)

    /** The transient name bytes are written under until their hash matches. */
    fun partPathOf(group: AssetGroup, file: AssetFile): Path =
        stagingDirectoryOf(group).resolve(file.fileName + PART_SUFFIX)

    /** A verified file: its `.part` renamed, still inside staging. */
    fun stagedPathOf(group: AssetGroup, file: AssetFile): Path =
        stagingDirectoryOf(group).resolve(file.fileName)

    /**
     * Remove any leftover bytes for one file in a group's staging area, both
     * the `.part` and the staged copy. Failures are ignored.
     */
    suspend fun discardPartial(group: AssetGroup, file: AssetFile) = withContext(ioDispatcher) {
        // Each deletion is wrapped separately, so a failure on the .part file does not skip the
        // staged copy.
        runCatching { Files.deleteIfExists(partPathOf(group, file)) }
        runCatching { Files.deleteIfExists(stagedPathOf(group, file)) }
        Unit
    }

    /**
     * The directories probed for an installed group, in order: read-only
     * roots, machine root, user root.
     */
    fun candidateRootsFor(group: AssetGroup): List<Path> =
        readOnlyRoots.map { it.resolve(group.directory).resolve(group.revision) } +
            listOfNotNull(
                machineRoot?.resolve(group.directory)?.resolve(group.revision),
                directoryOf(group),
            )

    /**
     * With markers trusted, a large marked file passes on size alone. The first verifying root
     * wins.
     */
    suspend fun isInstalled(group: AssetGroup): Boolean =
        withContext(ioDispatcher) { candidateRootsFor(group).any { groupVerifies(group, it) } }

    /** Of [groups], those not yet installed. */
    suspend fun missing(groups: List<AssetGroup>): List<AssetGroup> =
        groups.filterNot { isInstalled(it) }

    /** The directory an installed group lives in, or null when it is absent. */
    suspend fun installedDirectoryOf(group: AssetGroup): Path? = withContext(ioDispatcher) {
        // The search runs in root order, so a verifying read-only copy is returned ahead of the
        // user root.
        candidateRootsFor(group).firstOrNull { groupVerifies(group, it) }
    }

    /**
     * Whether every file in [root] matches its pin. Files at or above
     * [largeFileBytes] with a marker are size-checked rather than hashed, when
     * [trustMarkers]; everything else is fully hashed.
     */
    private fun groupVerifies(group: AssetGroup, root: Path, trustMarkers: Boolean = true): Boolean =
        group.files.all { file ->
            val path = root.resolve(file.fileName)
            when {
                !Files.isRegularFile(path) -> false
                // Only the marker's presence is checked, not its contents. A marked large file
                // passes when its size equals the pinned byte count.
                trustMarkers && isLarge(file) && Files.isRegularFile(markerOf(path)) ->
                    Files.size(path) == file.bytes
                else -> sha256Of(path).equals(file.sha256, ignoreCase = true)
            }
        }

    /**
     * The boundary counts as large. With the default of 256 shl 20, a file of exactly 268,435,456
     * bytes may be size-checked.
     */
    private fun isLarge(file: AssetFile): Boolean = file.bytes >= largeFileBytes

    /** The marker beside a verified file, recording the pin it matched. */
    private fun markerOf(path: Path): Path =
        path.resolveSibling(path.fileName.toString() + VERIFIED_SUFFIX)

    /**
     * Stamp each large file in [root] with a marker recording the pin it was
     * just hashed against. Called only after every file passed a full hash.
     */
    private fun writeMarkers(group: AssetGroup, root: Path) {
        group.files.filter { isLarge(it) }.forEach { file ->
            Files.write(markerOf(root.resolve(file.fileName)), file.sha256.toByteArray(Charsets.UTF_8))
        }
    }

    /** Drop the markers of [group], forcing full re-verification next time. */
    suspend fun forgetVerification(group: AssetGroup) = withContext(ioDispatcher) {
        // Only markers under the user root are removed. Markers in the machine or read-only roots
        // stay, and a failed deletion throws.
        group.files.forEach { file ->
            Files.deleteIfExists(markerOf(directoryOf(group).resolve(file.fileName)))
        }
    }

    /**
     * Create the staging directory a group's `.part` files are written into.
     * Nothing is deleted here.
     */
    suspend fun prepareStaging(group: AssetGroup): Path = withContext(ioDispatcher) {
        // This does nothing if the directory exists, so .part files from an earlier attempt are
        // left where they are.
        Files.createDirectories(stagingDirectoryOf(group))
    }

    /**
     * Publish [group]: verify every staged file by full hash, write markers,
     * move any existing revision aside to [RETIRED_SUFFIX], move staging into
     * place, then announce. Throws when a staged file does not match its pin.
     */
    suspend fun publish(group: AssetGroup): Path = withContext(ioDispatcher) {
        val staging = stagingDirectoryOf(group)
        val target = directoryOf(group)
        // Markers are ignored here, so a marker already sitting in staging can never replace a
        // hash. Every staged file is fully hashed before any marker is written.
        require(groupVerifies(group, staging, trustMarkers = false)) {
            "refusing to publish ${group.id}: staged files do not match the pinned hashes"
        }
        // Markers are written inside staging, so they move with the tree and land beside the files
        // they describe.
        writeMarkers(group, staging)
        if (Files.exists(target)) {
            // Move-old-aside-then-move-new-in: never delete before the new tree is in place.
            val retired = target.resolveSibling(target.fileName.toString() + RETIRED_SUFFIX)
            // A retired tree from an earlier publish is cleared first, because Files.move without
            // REPLACE_EXISTING fails when the destination already exists.
            deleteTree(retired)
            Files.move(target, retired)
        }
        Files.createDirectories(target.parent)
        // This move also fails if the target still exists, so the steps above must have moved any
        // old tree away.
        Files.move(staging, target)
        logger.info("asset_group_published", "group" to group.id, "revision" to group.revision)
        // This never suspends. If a slow subscriber already has 16 undelivered groups, tryEmit
        // returns false and this announcement is dropped.
        _published.tryEmit(group)
        target
    }

    /**
     * The deferred deletion of replaced state. For each group, removes trees
     * renamed to [RETIRED_SUFFIX], [STAGING_SUFFIX] staging directories, and
     * any revision directory other than the group's current revision.
     */
    suspend fun sweepRetired(groups: List<AssetGroup>) = withContext(ioDispatcher) {
        for (group in groups) {
            val parent = userRoot.resolve(group.directory)
            // Groups never installed here are skipped.
            if (!Files.isDirectory(parent)) continue
            val keep = setOf(group.revision)
            Files.list(parent).use { entries ->
                for (entry in entries.toList()) {
                    val name = entry.fileName.toString()
                    // The current revision's own staging directory also ends in STAGING_SUFFIX. It
                    // is therefore removed too, so sweeping while that group is staged discards
                    // its staging.
                    val isRetired = name.endsWith(RETIRED_SUFFIX) || name.endsWith(STAGING_SUFFIX)
                    val isSupersededRevision = Files.isDirectory(entry) && name !in keep && !isRetired
                    if (isRetired || isSupersededRevision) {
                        // Each entry is deleted independently. A failure is logged with
                        // removed=false and the sweep goes on.
                        val removed = runCatching { deleteTree(entry) }.isSuccess
                        logger.info("asset_revision_swept", "group" to group.id, "removed" to removed)
                    }
                }
            }
        }
    }

    /**
     * The deferred deletion of state replaced by another group. Each
     * [RetiredAssetDirectory.directory] is removed only if
     * [RetiredAssetDirectory.replacedBy] currently verifies in one of its
     * candidate roots; otherwise it is left untouched for a later sweep.
     *
     * A directory whose resolved path escapes [userRoot], or is [userRoot]
     * itself, is rejected outright so [deleteTree] never runs outside the store.
     */
    suspend fun sweepReplaced(retired: List<RetiredAssetDirectory>) = withContext(ioDispatcher) {
        for (entry in retired) {
            // normalize collapses "..", so a path like a/../../x is caught below. startsWith
            // compares whole path elements, not string prefixes.
            val target = userRoot.resolve(entry.directory).normalize()
            // A rejected entry throws and abandons the rest of the list, while entries before it
            // may already be deleted.
            require(target.startsWith(userRoot) && target != userRoot) {
                "retired directory escapes the store"
            }
            if (!Files.isDirectory(target)) continue
            // Markers are trusted here, so a large replacement file counts as present on size
            // alone.
            val replaced = candidateRootsFor(entry.replacedBy).any { groupVerifies(entry.replacedBy, it) }
            if (replaced) {
                val removed = runCatching { deleteTree(target) }.isSuccess
                logger.info("asset_replaced_swept", "replacedBy" to entry.replacedBy.id, "removed" to removed)
            }
        }
    }

    /**
     * Run [block] holding the non-blocking install lock file, or return null
     * if the lock cannot be taken. The lock and its channel are released
     * afterwards.
     */
    suspend fun <T> withInstallLock(block: suspend () -> T): T? {
        // The lock lives under the user root, so it excludes only installers sharing that root.
        val lockFile = userRoot.resolve(LOCK_FILE)
        val channel = withContext(ioDispatcher) {
            Files.createDirectories(userRoot)
            FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        }
        var lock: FileLock? = null
        return try {
            // runCatching turns any tryLock failure, including OverlappingFileLockException when
            // this JVM already holds the lock, into null.
            lock = withContext(ioDispatcher) { runCatching { channel.tryLock() }.getOrNull() }
            if (lock == null) {
                logger.info("asset_install_lock_busy")
                // The finally block still runs on this early return, so the channel is closed.
                return null
            }
            block()
        } catch (e: OverlappingFileLockException) {
            logger.info("asset_install_lock_busy", "reason" to e::class.simpleName)
            null
        } finally {
            withContext(NonCancellable + ioDispatcher) {
                runCatching { lock?.release() }
                runCatching { channel.close() }
            }
        }
    }

    /**
     * Copy fully hash-verified asset trees from [source] into the user root
     * for each group that does not already verify there. Copied files are
     * staged and published through [publishBlocking]. Returns the groups
     * harvested.
     */
    suspend fun harvestFrom(source: Path, groups: List<AssetGroup>): List<AssetGroup> {
        return withContext(ioDispatcher) {
            val harvested = mutableListOf<AssetGroup>()
            groups.forEach { group ->
                if (!groupVerifies(group, directoryOf(group))) {
                    val from = source.resolve(group.directory).resolve(group.revision)
                    if (groupVerifies(group, from)) {
                        val staging = Files.createDirectories(stagingDirectoryOf(group))
                        group.files.forEach { file ->
                            Files.copy(
                                from.resolve(file.fileName),
                                staging.resolve(file.fileName),
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                        }
                        // A failed publish is logged and skipped, leaving its staging directory
                        // for sweepRetired, and the next group is still tried.
                        runCatching { publishBlocking(group) }
                            .onSuccess { harvested += group }
                            .onFailure { logger.warn("asset_harvest_failed", "group" to group.id) }
                    }
                }
            }
            if (harvested.isNotEmpty()) logger.info("asset_harvest_done", "groups" to harvested.size)
            harvested
        }
    }

    /** Blocking publish (hashing I/O) for [harvestFrom]; runs on the caller's dispatcher. */
    private fun publishBlocking(group: AssetGroup): Path {
        val staging = stagingDirectoryOf(group)
        val target = directoryOf(group)
        // This throws IllegalStateException, whereas publish throws IllegalArgumentException for
        // the same mismatch.
        check(groupVerifies(group, staging, trustMarkers = false)) {
            "staged files do not match the pinned hashes"
        }
        writeMarkers(group, staging)
        // The user root holds no verified copy of this group, so the existing
        // tree is deleted outright before the staged one is moved in.
        if (Files.exists(target)) deleteTree(target)
        Files.createDirectories(target.parent)
        val placed = Files.move(staging, target)
        _published.tryEmit(group)
        return placed
    }

    /**
     * A path on its own or a missing path is handled too. Reverse ordering puts every child after
     * its parent, so each directory is empty when it is deleted.
     */
    private fun deleteTree(path: Path) {
        if (!Files.exists(path)) return
        Files.walk(path).use { stream ->
            stream
                .sorted(Comparator.reverseOrder())
                .forEach { Files.deleteIfExists(it) }
        }
    }

    private fun sha256Of(path: Path): String = try {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(HASH_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The Formatter prints a negative byte unsigned, for example -1 as "ff". The result is
        // always 64 lowercase hex characters, compared ignoring case.
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: IOException) {
        logger.warn("asset_hash_failed", "reason" to e::class.simpleName)
        ""
    }

    companion object {
        /** Extra buffer capacity of [published]. */
        private const val PUBLISHED_BUFFER = 16

        /** Whole-directory staging before publish — see [stagingDirectoryOf]. */
        const val STAGING_SUFFIX = ".partial"

        /** Suffix for the previous tree while its successor is being moved in. */
        const val RETIRED_SUFFIX = ".retired"

        /** Per-file marker naming the hash it was issued for; written after a real hash. */
        const val VERIFIED_SUFFIX = ".verified"

        /** Files at or above this size are size-checked (when marked) instead of hashed. */
        const val DEFAULT_LARGE_FILE_BYTES = 256L shl 20

        private const val PART_SUFFIX = ".part"
        private const val LOCK_FILE = "assets.lock"
        private const val HASH_BUFFER_BYTES = 64 * 1024
    }
}
