package com.dordatro.desktop.core.download

import com.dordatro.desktop.core.logging.Logger

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

import java.io.IOException
import java.io.OutputStream
import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Streams one remote file to disk through a `.part` file, resuming from it when present, and
 * verifies it against the expected SHA-256 digest before it is promoted to its real name. Every
 * failure is reported as a [FileDownloadError].
 *
 * A download that cannot finish under the local headroom reserve is refused as disk full, and an
 * IO failure while the volume is below that reserve is reported the same way.
 *
 * A response whose declared length does not match or whose content type is HTML is rejected as
 * intercepted and its partial bytes are discarded.
 */
class FileDownloader(
    private val httpClient: HttpClient,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val diskHeadroomBytes: Long = DEFAULT_DISK_HEADROOM_BYTES,
    private val retryDelaysMillis: List<Long> = DEFAULT_RETRY_DELAYS_MILLIS,
) {

    /** Whether the retry backoff is bounded or loops indefinitely until the task is cancelled. */
    enum class RetryPolicy {
        /** A short bounded backoff, then it fails. */
        BOUNDED,

        /** Loops at the last delay until cancelled. */
        UNTIL_CANCELLED,
    }

    /**
     * Download [request.url] to [request.targetPath], reporting progress as bytes are written.
     *
     * Returns the installed file once its digest matches. A file already present whose digest verifies is returned without requesting bytes. A present but corrupt
     * file is deleted and redownloaded. Resumes from the `.part` file when present.
     * Transient failures are retried on backoff; a digest / disk / access failure throws [FileDownloadException] immediately and never
     * loops.
     */
    @Suppress("TooGenericExceptionCaught")
    public suspend fun download(
        request: FileDownloadRequest,
        policy: RetryPolicy = RetryPolicy.BOUNDED,
        listener: FileDownloadProgressListener = FileDownloadProgressListener { _, _ -> },
    ): Path {
        // An installed file that verifies is returned before the space check, so it needs no free
        // room.
        verified(request)?.let { return it }
        // The space check runs once, before the loop. Retries do not repeat it.
        ensureRoom(request)

        var attempt = 0
        var softAttempts = 0
        while (true) {
            try {
                // The size is read again on every attempt because a failed attempt may have kept,
                // truncated or deleted the .part.
                val have = sizeOf(request.partPath)
                // Reports bytes already resumed before any new byte arrives.
                listener.onProgress(have, request.totalBytes)
                fetch(request, have, listener)
                return promote(request)
            } catch (failure: TransientFailure) {
                // softAttempts is post-incremented, so the first three soft failures are retried
                // and the fourth throws. A soft failure also uses up a slot in delayFor, and this
                // cap applies even under UNTIL_CANCELLED.
                if (failure.soft && softAttempts++ >= MAX_SOFT_RETRIES) {
                    throw FileDownloadException(failure.error, failure.cause)
                }
                // A null delay comes only from BOUNDED once the list is used up. With the default
                // list (2 s, 5 s, 15 s), the fourth transient failure is terminal.
                val delayMillis = delayFor(attempt, policy)
                    ?: throw FileDownloadException(failure.error, failure.cause)
                attempt++
                logger.info(
                    "asset_download_retry",
                    "attempt" to attempt,
                    "code" to failure.error.code,
                    "bytesDone" to failure.bytesDone,
                )
                delay(delayMillis)
            }
        }
    }

    /**
     * The installed file if it exists and its digest still verifies, without requesting bytes. A
     * present but corrupt file is deleted and `null` returned.
     */
    public suspend fun verified(request: FileDownloadRequest): Path? = withContext(ioDispatcher) {
        if (!Files.exists(request.targetPath)) return@withContext null
        // sha256Of emits lowercase hex, so an expected digest in uppercase still matches.
        val matches = sha256Of(request.targetPath).equals(request.sha256, ignoreCase = true)
        if (matches) {
            request.targetPath
        } else {
            // The size is logged before deletion, since it would read 0 afterwards.
            logger.warn("asset_discarded_corrupt", "bytes" to sizeOfBlocking(request.targetPath))
            Files.deleteIfExists(request.targetPath)
            null
        }
    }

    /**
     * attempt is the zero-based retry index. UNTIL_CANCELLED repeats the last delay, or 15 s when
     * the list is empty. BOUNDED with an empty list makes the first transient failure terminal.
     */
    private fun delayFor(attempt: Int, policy: RetryPolicy): Long? = when {
        attempt < retryDelaysMillis.size -> retryDelaysMillis[attempt]
        policy == RetryPolicy.UNTIL_CANCELLED -> retryDelaysMillis.lastOrNull() ?: DEFAULT_LAST_DELAY_MILLIS
        else -> null
    }

    private suspend fun ensureRoom(request: FileDownloadRequest) {
        val have = sizeOf(request.partPath)
        // The remaining bytes plus the reserve must be free. Example: total 1000 MiB, 400 MiB
        // already in the .part and a 512 MiB reserve means 1112 MiB must be usable.
        val needed = (request.totalBytes - have) + diskHeadroomBytes
        val parent = request.partPath.parent
        val usable = usableBytes(parent)
        if (usable < needed) {
            logger.warn("asset_download_disk_full", "missingBytes" to (needed - usable))
            throw FileDownloadException(FileDownloadError.DiskFull(needed - usable))
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun fetch(
        request: FileDownloadRequest,
        from: Long,
        listener: FileDownloadProgressListener,
    ) {
        try {
            httpClient.prepareGet(request.url) {
                // A Range is sent only when the .part holds bytes. A fresh download asks for the
                // whole file.
                if (from > 0) header(HttpHeaders.Range, "bytes=$from-")
            }.execute { response ->
                consume(response, request, from, listener)
            }
        } catch (e: IOException) {
            // Only IOException is mapped here, including disk write failures from copyBody inside
            // execute. TransientFailure extends Exception, not IOException, so it reaches the
            // retry loop unchanged.
            throw classifyIo(e, request)
        }
    }

    private suspend fun consume(
        response: HttpResponse,
        request: FileDownloadRequest,
        from: Long,
        listener: FileDownloadProgressListener,
    ) {
        val appends = appendsFor(response, request, from)
        rejectInterception(response, request, appends, from)

        // A 200 means the server ignored the Range, so the body starts at byte 0 and the .part is
        // truncated.
        val startAt = if (appends) from else 0L
        val written = copyBody(response.bodyAsChannel(), request.partPath, startAt, request.totalBytes, listener)
        listener.onProgress(written, request.totalBytes)
        // Too many bytes means the .part cannot be trusted. It is deleted and bytesDone is 0, so
        // the next attempt starts from zero.
        if (written > request.totalBytes) {
            deleteQuietly(request.partPath)
            throw TransientFailure(FileDownloadError.Rejected(null), 0, null)
        }
        if (written < request.totalBytes) {
            // A short body is a transient failure; the next attempt resumes from the kept .part.
            throw TransientFailure(FileDownloadError.Rejected(null), written, null)
        }
    }

    private fun rejectInterception(response: HttpResponse, request: FileDownloadRequest, appends: Boolean, from: Long) {
        val contentType = response.headers[HttpHeaders.ContentType].orEmpty()
        val declared = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
        // When resuming, the body should hold only the remainder. Example: total 10000 and from
        // 4000 means a 206 must declare 6000. A missing Content-Length is not treated as a wrong
        // length.
        val expected = if (appends) request.totalBytes - from else request.totalBytes
        val wrongLength = declared != null && declared != expected
        val isHtml = contentType.startsWith("text/html", ignoreCase = true)
        if (!wrongLength && !isHtml) return
        // An interception page is never a finished asset: discard the partial and refuse with a
        // specific, loggable reason.
        deleteQuietly(request.partPath)
        logger.warn("asset_download_intercepted", "declaredBytes" to declared, "expectedBytes" to expected)
        // FileDownloadException is not caught by the retry loop, so interception is terminal.
        throw FileDownloadException(FileDownloadError.Intercepted)
    }

    private fun appendsFor(response: HttpResponse, request: FileDownloadRequest, from: Long): Boolean {
        val status = response.status
        return when {
            status == HttpStatusCode.PartialContent -> true
            status == HttpStatusCode.OK -> false
            status == HttpStatusCode.RequestedRangeNotSatisfiable -> {
                // The .part is past the end of the file (corrupt / wrong resume point): restart
                // cleanly. Transient so the next attempt starts from zero.
                deleteQuietly(request.partPath)
                // bytesDone is 0 because the .part was just deleted.
                throw TransientFailure(FileDownloadError.Rejected(status.value), bytesDone = 0, cause = null)
            }
            else -> throw statusFailure(status.value, from)
        }
    }

    private fun statusFailure(status: Int, from: Long): Exception = when {
        // A soft rejection is retried a few times before it is surfaced as a plain rejection.
        status in SOFT_RETRY_STATUSES -> TransientFailure(
            FileDownloadError.Rejected(status),
            bytesDone = from,
            cause = null,
            soft = true,
        )
        // 5xx, 408 and 429 are retried. Every other status, such as 404, fails at once.
        status >= HttpStatusCode.InternalServerError.value ||
            status in RETRYABLE_CLIENT_STATUSES ->
            TransientFailure(FileDownloadError.Rejected(status), bytesDone = from, cause = null)
        else -> FileDownloadException(FileDownloadError.Rejected(status))
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun copyBody(
        channel: ByteReadChannel,
        part: Path,
        startAt: Long,
        total: Long,
        listener: FileDownloadProgressListener,
    ): Long = withContext(ioDispatcher) {
        var written = startAt
        var sinceReport = 0L
        Files.createDirectories(part.parent)
        // The file is appended only when resuming after a 206. Otherwise any stale bytes are
        // truncated.
        openPart(part, append = startAt > 0).use { out ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val read = channel.readAvailable(buffer)
                // A negative count means the channel is closed; a zero count just loops for more.
                if (read < 0) break
                if (read > 0) {
                    out.write(buffer, 0, read)
                    written += read
                    sinceReport += read
                    // written includes startAt, so progress is absolute. With 64 KiB reads this
                    // fires about every 8 reads.
                    if (sinceReport >= PROGRESS_STEP_BYTES) {
                        sinceReport = 0L
                        listener.onProgress(written, total)
                    }
                }
            }
            out.flush()
        }
        written
    }

    /**
     * Verify the `.part` after a completed GET and promote it to the target name. Only the digest
     * proves the file is genuine. A mismatch discards the `.part` and fails hard; it is never retried.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun promote(request: FileDownloadRequest): Path = withContext(ioDispatcher) {
        // The digest covers the whole .part, including bytes kept from earlier attempts.
        val actual = sha256Of(request.partPath)
        if (!actual.equals(request.sha256, ignoreCase = true)) {
            logger.warn("asset_checksum_mismatch", "bytes" to sizeOfBlocking(request.partPath))
            Files.deleteIfExists(request.partPath)
            throw FileDownloadException(FileDownloadError.Corrupt)
        }
        try {
            Files.createDirectories(request.targetPath.parent)
            // ATOMIC_MOVE avoids a half-written file under the target name. If the filesystem
            // cannot move atomically, a plain replacing move follows.
            Files.move(
                request.partPath,
                request.targetPath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            logger.info("asset_promote_non_atomic", "reason" to e::class.simpleName)
            Files.move(request.partPath, request.targetPath, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AccessDeniedException) {
            // A target that cannot be written is terminal rather than retried.
            throw FileDownloadException(FileDownloadError.NotWritable, e)
        }
        request.targetPath
    }

    /**
     * Open the `.part` for writing, appending when resuming and truncating otherwise.
     */
    internal fun openPart(part: Path, append: Boolean): OutputStream {
        return if (append) {
            Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } else {
            Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        }
    }

    /**
     * A transport IO failure is disk-full (a terminal error) when the usable space of the volume is
     * below the local headroom reserve; anything else is a transient offline failure.
     */
    private suspend fun classifyIo(e: IOException, request: FileDownloadRequest): Throwable {
        val have = sizeOf(request.partPath)
        val parent = request.partPath.parent
        val usable = usableBytes(parent)
        // Only the reserve is compared here, not the bytes still to come. Example: a 512 MiB
        // reserve with 100 MiB usable gives DiskFull(412 MiB).
        return if (usable < diskHeadroomBytes) {
            FileDownloadException(FileDownloadError.DiskFull(diskHeadroomBytes - usable), e)
        } else {
            // have is the count of bytes kept in the .part, carried for the retry log.
            TransientFailure(FileDownloadError.Offline, have, e, soft = false)
        }
    }

    private suspend fun sizeOf(path: Path): Long = withContext(ioDispatcher) { sizeOfBlocking(path) }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    internal fun sizeOfBlocking(path: Path): Long = if (Files.exists(path)) {
        // A size that cannot be read counts as 0, so the download starts over from zero.
        runCatching { Files.size(path) }.getOrDefault(0L)
    } else {
        0L
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private suspend fun usableBytes(directory: Path?): Long = withContext(ioDispatcher) {
        // With no parent directory, or a store that cannot be read, space counts as unlimited:
        // ensureRoom passes and classifyIo reports Offline.
        if (directory == null) return@withContext Long.MAX_VALUE
        runCatching {
            // The directory is created first so the file store can be looked up before the first
            // write.
            Files.createDirectories(directory)
            Files.getFileStore(directory).usableSpace
        }.getOrDefault(Long.MAX_VALUE)
    }

    private fun deleteQuietly(path: Path) {
        runCatching { Files.deleteIfExists(path) }
    }

    internal fun sha256Of(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // 32 digest bytes become 64 lowercase hex characters.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * A retryable failure carrying how many bytes already landed. [soft] marks a 403/407 refusal,
     * which is retried a limited number of times and then surfaced as a plain rejection.
     */
    private class TransientFailure(
        val error: FileDownloadError,
        val bytesDone: Long,
        override val cause: Throwable?,
        val soft: Boolean = false,
    ) : Exception(error.code, cause)

    companion object {
        /** Buffer for stream copies. 64 KiB keeps memory flat regardless of file size. */
        private const val BUFFER_BYTES = 64 * 1024

        /** Progress is reported at about this many written bytes, and once more at the end. */
        const val PROGRESS_STEP_BYTES = 512 * 1024L

        /** Local space held in reserve beyond the download, so it cannot fill the volume. */
        private const val DEFAULT_DISK_HEADROOM_BYTES = 512L * 1024 * 1024

        /** Bounded backoff before a transient failure becomes terminal. */
        val DEFAULT_RETRY_DELAYS_MILLIS = listOf(2_000L, 5_000L, 15_000L)

        /** Used when a [RetryPolicy.UNTIL_CANCELLED] caller passes an empty delay list. */
        private const val DEFAULT_LAST_DELAY_MILLIS = 15_000L

        /** Client statuses treated as transient rather than a rejection of the file. */
        private val RETRYABLE_CLIENT_STATUSES = setOf(
            HttpStatusCode.RequestTimeout.value,
            HttpStatusCode.TooManyRequests.value,
        )

        /**
         * Refusals that are retried only [MAX_SOFT_RETRIES] times and then surfaced as a plain
         * rejection.
         */
        private val SOFT_RETRY_STATUSES = setOf(
            HttpStatusCode.Forbidden.value,
            HttpStatusCode.ProxyAuthenticationRequired.value,
        )

        private const val MAX_SOFT_RETRIES = 3
    }
}
