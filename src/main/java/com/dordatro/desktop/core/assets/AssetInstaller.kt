package com.dordatro.desktop.core.assets

import com.dordatro.desktop.core.download.FileDownloadError
import com.dordatro.desktop.core.download.FileDownloadException
import com.dordatro.desktop.core.download.FileDownloadRequest
import com.dordatro.desktop.core.download.FileDownloader
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * Downloads missing asset groups and publishes them into the store, reporting
 * aggregate progress through [state].
 *
 * Download failures and other exceptions end in an [AssetInstallState.Failed]
 * rather than being thrown. Cancellation propagates.
 */
class AssetInstaller(
    private val store: AssetStore,
    private val downloader: FileDownloader,
    private val baseUrl: String,
    private val logger: Logger,
) : AssetInstalling {

    private val _state = MutableStateFlow<AssetInstallState>(AssetInstallState.Idle)
    override val state: StateFlow<AssetInstallState> = _state.asStateFlow()

    override suspend fun install(groups: List<AssetGroup>, keepTrying: Boolean): Boolean {
        val pending = store.missing(groups)
        // This returns without taking the install lock.
        if (pending.isEmpty()) {
            // Already satisfied.
            _state.value = AssetInstallState.Done
            return true
        }

        val totalBytes = pending.sumOf { it.bytes }
        logger.info("asset_install_started", "groups" to pending.size, "bytes" to totalBytes)

        // Null means another install holds the lock.
        return store.withInstallLock {
            runInstall(pending, totalBytes, keepTrying)
        } ?: run {
            // No download was attempted, so nothing is reported as completed.
            _state.value = AssetInstallState.Failed(AssetInstallFailure.ALREADY_RUNNING, bytesDone = 0L, bytesTotal = totalBytes)
            false
        }
    }

    private suspend fun runInstall(pending: List<AssetGroup>, totalBytes: Long, keepTrying: Boolean): Boolean {
        var completedBytes = 0L
        // Hoisted out of the loop and initialised: the compiler will not accept
        // reading a variable assigned only on this branch after an exception path
        // walked through it.
        var current: AssetGroup? = null
        var groupIndex = 0
        return try {
            for ((index, group) in pending.withIndex()) {
                current = group
                groupIndex = index
                val groupDone = completedBytes
                _state.value = AssetInstallState.Downloading(
                    bytesDone = groupDone,
                    bytesTotal = totalBytes,
                    purpose = group.purpose,
                    groupsDone = groupIndex,
                    groupsTotal = pending.size,
                )
                installGroup(group, groupDone, totalBytes, groupIndex, pending.size, keepTrying)
                // Bytes are counted only after installGroup has published the group, so a Failed
                // state reports bytes from published groups only and leaves out a partly
                // downloaded one.
                completedBytes += group.bytes
            }

            logger.info("asset_install_done", "bytes" to completedBytes)
            _state.value = AssetInstallState.Done
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: FileDownloadException) {
            // The catch order matters here: cancellation is caught first and rethrown so that the
            // generic Exception branch below never turns it into a Failed state.
            val rejectedStatus = (failure.error as? FileDownloadError.Rejected)?.status
            // current is non-null here because pending is never empty and the loop assigns it
            // before any call that can throw.
            logger.warn("asset_install_failed", "group" to current!!.id, "code" to failure.error.code, "status" to rejectedStatus)
            _state.value = AssetInstallState.Failed(
                reason = failureOf(failure.error),
                bytesDone = completedBytes,
                bytesTotal = totalBytes,
                detail = detailOf(failure.error),
            )
            false
        } catch (unexpected: Exception) {
            // Only the class name is kept as the cause, never the message.
            val cause = unexpected::class.simpleName ?: UNKNOWN_CAUSE
            logger.error("asset_install_error", unexpected, "group" to current!!.id, "cause" to cause)
            _state.value = AssetInstallState.Failed(AssetInstallFailure.UNAVAILABLE, bytesDone = completedBytes, bytesTotal = totalBytes, detail = cause)
            false
        }
    }

    /**
     * @param completedBefore bytes already complete from groups installed before
     *   this one, so progress is reported against the whole install rather than
     *   resetting to zero for every group.
     */
    private suspend fun installGroup(
        group: AssetGroup,
        completedBefore: Long,
        totalBytes: Long,
        groupIndex: Int,
        groupCount: Int,
        keepTrying: Boolean,
    ) {
        // Files land in staging and the group is published only after every file succeeds, so a
        // failure never publishes a partial group.
        store.prepareStaging(group)

        // Progress within a group is cumulative across its files: each file downloads
        // to a part file of its own, so the downloader's `done` counter starts from
        // zero per file and has to be offset by what earlier files already delivered.
        var inGroup = 0L
        for (file in group.files) {
            // This is a snapshot, because the lambda would otherwise read inGroup after later
            // files have moved it. For files of 100 and 50 bytes after 300 earlier bytes, 20 bytes
            // into the second file reports 300 + 100 + 20 = 420.
            val before = inGroup
            fetch(group, file, keepTrying) { bytes ->
                _state.value = AssetInstallState.Downloading(
                    bytesDone = completedBefore + before + bytes,
                    bytesTotal = totalBytes,
                    purpose = group.purpose,
                    groupsDone = groupIndex,
                    groupsTotal = groupCount,
                )
            }
            // This adds the declared size rather than what the downloader counted, so the offsets
            // follow the catalog.
            inGroup += file.bytes
        }

        store.publish(group)
    }

    /**
     * Downloads one file, trying each declared source in order.
     *
     * A later source is only tried when [worthAnotherSource] allows it for the
     * error; otherwise, or when the failing source is the last one, the failure
     * is rethrown.
     */
    @Suppress("LoopWithTooManyJumpStatements")
    private suspend fun fetch(
        group: AssetGroup,
        file: AssetFile,
        keepTrying: Boolean,
        onProgress: (Long) -> Unit,
    ) {
        val sources = sourcesFor(group, file)
        for ((index, source) in sources.withIndex()) {
            val last = index == sources.lastIndex
            try {
                downloader.download(
                    FileDownloadRequest(
                        url = source,
                        totalBytes = file.bytes,
                        sha256 = file.sha256,
                        partPath = store.partPathOf(group, file),
                        targetPath = store.stagedPathOf(group, file),
                    ),
                    if (keepTrying) FileDownloader.RetryPolicy.UNTIL_CANCELLED
                    else FileDownloader.RetryPolicy.BOUNDED,
                    listener = { completed, _ -> onProgress(completed) },
                )
                return
            } catch (failure: FileDownloadException) {
                // The last source's failure is rethrown even when worthAnotherSource would allow
                // another try.
                if (last || !worthAnotherSource(failure.error)) throw failure

                logger.warn(
                    "asset_source_failed",
                    "group" to group.id,
                    "code" to failure.error.code,
                    "status" to (failure.error as? FileDownloadError.Rejected)?.status,
                    "source" to index,
                )
                // The part file did not come from this file. Resuming it against the
                // next address would splice two different downloads together.
                store.discardPartial(group, file)
            }
        }
    }

    // A rejection, an interception or a corrupt file may not recur at another
    // source. A dead network or an unwritable or full disk looks the same from
    // everywhere.
    private fun worthAnotherSource(error: FileDownloadError): Boolean = when (error) {
        is FileDownloadError.Rejected,
        FileDownloadError.Intercepted,
        FileDownloadError.Corrupt,
        -> true

        // With no else branch, a new FileDownloadError kind has to be classified here before this
        // compiles.
        FileDownloadError.Offline,
        FileDownloadError.NotWritable,
        is FileDownloadError.DiskFull,
        -> false
    }

    /**
     * Upstream mirrors first, the configured base URL last.
     */
    private fun sourcesFor(group: AssetGroup, file: AssetFile): List<String> {
        // Mirrors get only the file name, not the catalog path. A prefix of "m/a/" and the file
        // "x.bin" give "m/a/x.bin".
        val mirrors = group.upstreamPrefixes.map { "${it.trimEnd('/')}/${file.fileName}" }
        // The base URL is always appended, so the list is never empty and fetch always has at
        // least one source.
        return mirrors + urlOf(group, file)
    }

    private fun urlOf(group: AssetGroup, file: AssetFile): String =
        // Joins the configured base URL and the catalog's path with a single "/".
        "${baseUrl.trimEnd('/')}/${AssetCatalog.urlPathOf(group, file)}"

    private fun detailOf(error: FileDownloadError): String? = when (error) {
        is FileDownloadError.Rejected -> error.status?.let { "http-$it" } ?: error.code
        else -> null
    }

    private fun failureOf(error: FileDownloadError): AssetInstallFailure = when (error) {
        FileDownloadError.Offline -> AssetInstallFailure.OFFLINE
        FileDownloadError.Intercepted -> AssetInstallFailure.NETWORK_INTERCEPTED
        FileDownloadError.Corrupt -> AssetInstallFailure.CORRUPT
        FileDownloadError.NotWritable -> AssetInstallFailure.NOT_WRITABLE
        is FileDownloadError.DiskFull -> AssetInstallFailure.DISK_FULL
        is FileDownloadError.Rejected -> AssetInstallFailure.UNAVAILABLE
    }

    private companion object {
        // Cause reported when the exception's class has no simple name.
        const val UNKNOWN_CAUSE = "Exception"
    }
}
