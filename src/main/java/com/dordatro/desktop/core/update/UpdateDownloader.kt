package com.dordatro.desktop.core.update

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.UpdatesConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Streams a release artifact to a `.part` file in the [UpdateStore], resumes a partial file with an
 * HTTP `Range` request, and verifies the SHA-256 before promoting `.part` to the artifact name.
 *
 * Resume contact point:
 *  - A `206` response means the server honoured the `Range` header: the body is the requested
 *    slice, so the existing `.part` is extended (append).
 *  - A `200` response means the server ignored the `Range` header: the body is the WHOLE artifact,
 *    so the `.part` is truncated (`replace`) before writing.
 *  - A `416` (range not satisfiable — a stale or oversized `.part`) deletes the `.part` and leaves
 *    the attempt to retry, rather than corrupting the file by blindly appending.
 *
 * Writes are stream-to-file (a 64 KiB buffer on [ioDispatcher]); the artifact is never held whole
 * in memory. If the free space falls below the remaining bytes plus `diskHeadroomMb` before starting,
 * or below `diskHeadroomMb` after an I/O fault while writing, the download is aborted with
 * [UpdateError.DiskFull].
 *
 * Transient failures (5xx, dropped connection, timeout) are retried with the backoff schedule
 * (by default 2s, 5s, 15s) — resuming from the current `.part` size via the `Range` header — up to
 * [UpdatesConfig.downloadRetries] times; when exhausted it throws a [UpdateException] carrying
 * [UpdateError.DownloadFailed].
 */
class UpdateDownloader(
    private val httpClient: HttpClient,
    internal val store: UpdateStore,
    private val config: UpdatesConfig,
    private val ioDispatcher: CoroutineDispatcher,
    internal val logger: Logger,
    private val retryDelaysMillis: List<Long> = DEFAULT_RETRY_DELAYS_MILLIS,
) : UpdateDownloading {

    /**
     * A transient (network, 5xx, timeout) failure carrying the bytes persisted in the `.part` at the
     * moment of failure, so the next attempt resumes from that offset instead of `0`.
     */
    private class TransientFailure(
        val error: UpdateError,
        val bytesDone: Long,
        override val cause: Throwable? = null,
    ) : Exception(error.code, cause)

    override suspend fun verifiedArtifact(release: UpdateRelease): Path? {
        val artifact = store.artifactPath(release)
        if (!store.exists(artifact)) return null
        val matches = withContext(ioDispatcher) {
            // Hashing reads the whole file, so it runs on the I/O dispatcher.
            UpdateChecksum.matches(expected = release.artifact.sha256, actual = UpdateChecksum.sha256Hex(artifact))
        }
        if (!matches) {
            // A leftover artifact that no longer verifies must never become reusable: delete it.
            logger.warn("update_artifact_leftover_corrupt")
            store.delete(artifact)
        }
        return if (matches) artifact else null
    }

    override suspend fun download(release: UpdateRelease, listener: DownloadProgressListener): Path {
        // A verified leftover artifact is returned without any network traffic. A corrupt one has
        // already been deleted by this call.
        verifiedArtifact(release)?.let { return it }

        store.ensureDirectory()
        val part = store.partPath(release)
        val total = release.artifact.sizeBytes

        // A `.part` larger than the manifest size is corrupt/stale, so discard it up front and start clean.
        var bytesDone = (store.sizeOf(part).takeIf { it <= total }) ?: run {
            store.delete(part)
            0L
        }

        checkDiskSpace(sizeBytes = total, bytesAlreadyDone = bytesDone)
        // The first report reflects any resumed prefix, so progress does not restart at zero.
        listener.onProgress(bytesDone, total)

        var retryIndex = 0
        while (true) {
            // A leftover `.part` that already holds `total` bytes skips the network and goes
            // straight to verification.
            if (bytesDone >= total) return promote(release, part)
            try {
                bytesDone = fetch(release, bytesDone, listener)
                // fetch only returns once exactly `total` bytes are on disk, so the next pass
                // promotes.
                retryIndex = 0
            } catch (transient: TransientFailure) {
                // The check runs only after a failure, so downloadRetries is the number of retries
                // and attempts total one more. With 3 retries, the fourth consecutive failure
                // throws DownloadFailed. DiskFull and non-5xx UpdateException pass straight
                // through without retrying.
                if (retryIndex >= config.downloadRetries) {
                    logger.warn(
                        "update_download_failed",
                        "code" to transient.error.code,
                        "bytesDone" to transient.bytesDone,
                    )
                    throw UpdateException(transient.error, transient)
                }
                // Past the end of the schedule the last delay repeats. With the default list and 5
                // retries, the waits are 2s, 5s, 15s, 15s, 15s.
                val delayMillis = retryDelaysMillis.getOrElse(retryIndex) { retryDelaysMillis.last() }
                logger.info(
                    "update_download_retry",
                    "attempt" to (retryIndex + 1),
                    "delayMs" to delayMillis,
                )
                retryIndex++
                // Resume from however much landed in the `.part` before the failure.
                bytesDone = transient.bytesDone
                delay(delayMillis)
            }
        }
    }

    /** Verifies the completed `.part` and atomically promotes it to the artifact name. */
    private suspend fun promote(release: UpdateRelease, part: Path): Path =
        withContext(ioDispatcher) {
            val actual = UpdateChecksum.sha256Hex(part)
            if (!UpdateChecksum.matches(expected = release.artifact.sha256, actual = actual)) {
                // The reassembled file is untrustworthy; drop it so the next attempt starts clean.
                Files.deleteIfExists(part)
                logger.warn("update_download_checksum_mismatch", "version" to release.version.toString())
                throw UpdateException(UpdateError.ChecksumMismatch)
            }
            val artifact = store.artifactPath(release)
            // Verification comes first and the move is atomic, so the artifact name only ever
            // appears with verified content.
            Files.move(part, artifact, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            logger.info(
                "update_download_completed",
                "version" to release.version.toString(),
                "bytes" to Files.size(artifact),
            )
            artifact
        }

    private suspend fun checkDiskSpace(sizeBytes: Long, bytesAlreadyDone: Long) {
        // Only the bytes still to fetch count, plus the headroom. For a 100 MiB artifact with 40
        // MiB done and 50 MiB headroom, 110 MiB must be free.
        val needed = (sizeBytes - bytesAlreadyDone) + config.diskHeadroomMb * BYTES_PER_MB
        val usable = store.usableBytes()
        if (usable < needed) {
            logger.warn("update_download_disk_full", "missingBytes" to (needed - usable))
            throw UpdateException(UpdateError.DiskFull(missingBytes = needed - usable))
        }
    }

    /**
     * One streaming attempt from the `.part`'s current size. Returns the new total bytes on disk.
     * Throws [TransientFailure] for retryable network faults and [UpdateException] for
     * [UpdateError.DiskFull].
     */
    private suspend fun fetch(release: UpdateRelease, from: Long, listener: DownloadProgressListener): Long {
        val request = HttpRequestBuilder().apply {
            url(release.artifact.url)
            // With nothing on disk, no `Range` is sent and a `200` with the full body is expected.
            if (from > 0) header("Range", "bytes=$from-")
            method = HttpMethod.Get
        }
        return try {
            HttpStatement(request, httpClient).execute { response ->
                consume(response, release, from, listener)
            }
        } catch (e: IOException) {
            // Raised mid-stream while writing the artifact — classify disk-full vs. network.
            throw classifyIo(e, release)
        }
    }

    /** Writes the body of [response] into the `.part` according to its resume status. */
    private suspend fun consume(
        response: HttpResponse,
        release: UpdateRelease,
        from: Long,
        listener: DownloadProgressListener,
    ): Long {
        val part = store.partPath(release)
        val total = release.artifact.sizeBytes
        val append = appendsFor(response, part, from)
        // On a `200` the body starts at byte 0, so counting restarts there even if a prefix
        // existed.
        val baseline = if (append) from else 0L
        val channel = response.bodyAsChannel()
        val written = copyBody(channel, part, baseline, total, listener)
        // Ensure the final total is reported (the stream may end between step boundaries).
        listener.onProgress(written, total)
        if (written <= total) {
            // A body that ends early without an IOException is still transient. The retry resumes
            // from the bytes written.
            if (written < total) throw TransientFailure(UpdateError.DownloadFailed(null), bytesDone = written)
            return written
        }
        // The body overshot the manifest size: drop the now-corrupt `.part` and retry from `0`.
        store.delete(part)
        throw TransientFailure(UpdateError.DownloadFailed(null), bytesDone = 0L)
    }

    /**
     * Resolves whether the body should append to the `.part` (`true`, a `206`) or replace it
     * (`false`, a `200`).
     */
    private suspend fun appendsFor(response: HttpResponse, part: Path, from: Long): Boolean = when (response.status) {
        HttpStatusCode.PartialContent -> true
        HttpStatusCode.OK -> false
        HttpStatusCode.RequestedRangeNotSatisfiable -> {
            // The `.part` is stale or oversized for the range the server now serves. Discard it and
            // retry from scratch — never append onto a base we can't trust.
            store.delete(part)
            // The `.part` is gone, so the retry must restart at `0`.
            throw TransientFailure(UpdateError.DownloadFailed(response.status.value), bytesDone = 0L)
        }
        else -> throw statusFailure(response.status.value, from)
    }

    /** Maps a non-success status to the appropriate exception (5xx retryable, others terminal). */
    private fun statusFailure(status: Int, from: Long): Exception = if (status >= 500) {
        // Nothing was written in this attempt, so the `.part` still holds `from` bytes. Statuses
        // below 500 that are not 200, 206 or 416 are terminal.
        TransientFailure(UpdateError.DownloadFailed(status), bytesDone = from)
    } else {
        UpdateException(UpdateError.DownloadFailed(status))
    }

    /** Streams [channel] into the `.part` from offset [baseline], reporting progress along the way. */
    private suspend fun copyBody(
        channel: ByteReadChannel,
        part: Path,
        baseline: Long,
        total: Long,
        listener: DownloadProgressListener,
    ): Long = withContext(ioDispatcher) {
        // A `200` gives a baseline of 0 and so truncates. Only a `206` on a non-empty prefix
        // appends.
        openPart(part, append = baseline > 0).use { out ->
            val buffer = ByteArray(BUFFER_BYTES)
            var written = baseline
            var sinceReport = 0L
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                if (read < 0) break
                // Zero bytes is not end of stream. Only a negative count ends the loop.
                if (read == 0) continue
                out.write(buffer, 0, read)
                written += read
                sinceReport += read
                // With a 64 KiB buffer, a report goes out after at least eight full reads, about
                // every 512 KiB.
                if (sinceReport >= PROGRESS_STEP_BYTES) {
                    sinceReport = 0L
                    listener.onProgress(written, total)
                }
            }
            // Flushed before the stream closes so that size checks and promotion see every byte.
            out.flush()
            written
        }
    }

    /** Opens the `.part` for streaming: append past the resumed prefix, or truncate when replacing. */
    internal fun openPart(part: Path, append: Boolean): OutputStream =
        if (append) {
            // CREATE covers a `206` arriving after the `.part` was deleted between attempts.
            Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } else {
            Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        }

    /**
     * An [IOException] raised while writing the artifact is either running out of disk (a genuine
     * `ENOSPC`, surfaced as [UpdateError.DiskFull]) or a dropped transfer (retryable). The available
     * space is rechecked after the fault to tell the two apart: if the device is now full it is
     * terminal, otherwise it is treated as a transient network failure keyed to the current `.part`
     * size so the retry resumes from it rather than `0`.
     */
    private suspend fun classifyIo(e: IOException, release: UpdateRelease): Throwable {
        val part = store.partPath(release)
        val onDisk = store.sizeOf(part)
        val usable = store.usableBytes()
        val headroom = config.diskHeadroomMb * BYTES_PER_MB
        // The failed write has already used space, so only the headroom is compared here, not the
        // remaining bytes.
        return if (usable < headroom) {
            UpdateException(UpdateError.DiskFull(missingBytes = headroom - usable), e)
        } else {
            // The size is read back from disk, not counted, so the retry resumes from exactly what
            // persisted.
            TransientFailure(UpdateError.DownloadFailed(null), bytesDone = onDisk, cause = e)
        }
    }

    companion object {
        /** Default retry spacing: 2s, 5s, 15s. */
        val DEFAULT_RETRY_DELAYS_MILLIS: List<Long> = listOf(2_000L, 5_000L, 15_000L)

        /** Report progress each time at least this many more bytes have been written. */
        const val PROGRESS_STEP_BYTES: Long = 512L * 1024

        private const val BUFFER_BYTES = 64 * 1024
        private const val BYTES_PER_MB = 1024L * 1024
    }
}
