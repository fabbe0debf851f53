package com.dordatro.desktop.core.update

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SettingsStore

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

/**
 * Online version check.
 *
 * Fetches the manifest at [manifestUrl] and its detached signature at
 * `manifestUrl + ".sig"`, verifies the signature with
 * [UpdateSignatureVerifier], parses the manifest, and decides whether
 * a newer version is available for the running platform.
 *
 * Failures are surfaced as [UpdateCheckResult.Failed] with an
 * [UpdateError] so the UI can show a calm message.
 *
 * Two operating modes:
 *
 *  - [UpdateCheckMode.ARTIFACT] (default): the release for the
 *    current [platform] is selected and returned as
 *    [UpdateCheckResult.Available].
 *  - [UpdateCheckMode.STORE_NOTICE]: the store runs the actual
 *    update; the store release from the manifest is returned as
 *    [UpdateCheckResult.AvailableInStore], or `UpToDate`.
 *
 * Both modes share the fetch, signature verification and parser;
 * only the *selection* differs.
 */
internal class UpdateChecker(
    private val httpClient: HttpClient,
    private val manifestUrl: String,
    private val verifier: UpdateSignatureVerifier,
    private val parser: UpdateManifestParser,
    private val platform: UpdatePlatform,
    private val installedVersion: AppVersion,
    private val settingsStore: SettingsStore,
    private val logger: Logger,
    private val checkMode: UpdateCheckMode = UpdateCheckMode.ARTIFACT,
) : UpdateChecking {

    override suspend fun check(): UpdateCheckResult {
        try {
            val manifestBytes = fetchBounded(manifestUrl, what = "manifest")
            // The signature is fetched only after the manifest succeeds. A failure in either fetch
            // fails the whole check.
            val signatureBytes = fetchBounded(
                url = manifestUrl + SIGNATURE_SUFFIX,
                what = "signature",
            )
            val signature = signatureBytes.decodeToString()
            // The signature is checked against the raw downloaded bytes before parsing, so the
            // parser only ever sees signed content.
            if (!verifier.verify(manifestBytes, signature)) {
                logger.warn("update_manifest_signature_invalid")
                throw UpdateException(UpdateError.SignatureInvalid)
            }
            val parsed = parser.parse(manifestBytes)

            return when (checkMode) {
                UpdateCheckMode.ARTIFACT -> artifactResult(parsed)
                UpdateCheckMode.STORE_NOTICE -> storeNoticeResult(parsed)
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation before the catch-all below, which would otherwise turn a
            // cancelled check into Offline and stop cancellation from propagating.
            throw e
        } catch (e: UpdateException) {
            logger.warn("update_check_failed", "code" to e.error.code)
            return UpdateCheckResult.Failed(e.error)
        } catch (e: Exception) {
            // Any other failure (network timeout, DNS failure, etc.)
            // is surfaced as offline.
            logger.info(
                "update_check_offline",
                "cause" to e::class.simpleName,
            )
            return UpdateCheckResult.Failed(UpdateError.Offline)
        }
    }

    /**
     * Direct-download path: select the release for the current
     * platform. Returns `UpToDate` when there is no release for the
     * platform, when the released version isn't strictly newer than
     * the running one, or when the user skipped that version.
     */
    private suspend fun artifactResult(parsed: ParsedManifest): UpdateCheckResult {
        val release = parser.releaseFor(parsed, platform)
        // Having no release for this platform is not a failure. The check reports UpToDate.
        if (release == null) {
            logger.info("update_check_no_artifact", "version" to parsed.version.toString())
            return UpdateCheckResult.UpToDate
        }
        // Equal or lower versions count as up to date, so an update needs a strictly newer
        // release.
        if (release.version <= installedVersion) {
            logger.info(
                "update_check_up_to_date",
                "current" to installedVersion.toString(),
            )
            return UpdateCheckResult.UpToDate
        }
        if (isSkipped(release.version)) {
            logger.info(
                "update_check_skipped",
                "version" to release.version.toString(),
            )
            return UpdateCheckResult.UpToDate
        }
        logger.info(
            "update_check_available",
            "version" to release.version.toString(),
        )
        return UpdateCheckResult.Available(release)
    }

    /**
     * Store path: only surfaces "a newer version exists" via a
     * [StoreRelease]. Reuses the same "not strictly newer" and skip
     * rules as the artifact path so a same-version manifest,
     * downgrade, or skipped version stays silent.
     */
    private suspend fun storeNoticeResult(parsed: ParsedManifest): UpdateCheckResult {
        val notice = parser.storeReleaseFor(parsed)
        if (notice == null) {
            logger.info("update_check_no_store_version", "version" to parsed.version.toString())
            return UpdateCheckResult.UpToDate
        }
        if (notice.version <= installedVersion) {
            logger.info(
                "update_check_up_to_date",
                "current" to installedVersion.toString(),
            )
            return UpdateCheckResult.UpToDate
        }
        if (isSkipped(notice.version)) {
            logger.info(
                "update_check_skipped",
                "version" to notice.version.toString(),
            )
            return UpdateCheckResult.UpToDate
        }
        logger.info(
            "update_store_notice_available",
            "version" to notice.version.toString(),
        )
        return UpdateCheckResult.AvailableInStore(notice)
    }

    private suspend fun isSkipped(version: AppVersion): Boolean {
        val settings = settingsStore.get()
        // Matches on the string form of the version. Only that exact version is silenced, so a
        // later release is offered again, and a null setting never matches.
        return version.toString() == settings.skippedUpdateVersion
    }

    private suspend fun fetchBounded(url: String, what: String): ByteArray {
        // The body is read inside the execute block because the response is released once the
        // block returns.
        return httpClient.prepareGet(url).execute { response: HttpResponse ->
            if (response.status != HttpStatusCode.OK) {
                logger.warn(
                    "update_${what}_http_status",
                    "status" to response.status.value,
                )
                throw UpdateException(UpdateError.Offline)
            }
            val channel = response.bodyAsChannel()
            readBounded(channel)
        }
    }

    /**
     * Stream the response into a buffer capped at 64 KiB.
     * Rejects oversized bodies as `ManifestInvalid`.
     */
    private suspend fun readBounded(channel: ByteReadChannel): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(READ_BUFFER_BYTES)
        while (true) {
            val n = channel.readAvailable(chunk)
            when {
                // A negative count marks the end of the body. Zero means no bytes were ready yet,
                // so read again.
                n < 0 -> break
                n == 0 -> continue
                else -> {
                    out.write(chunk, 0, n)
                    // The cap is checked after each write, so a body may overshoot by up to one
                    // chunk before it is rejected. Exactly 65536 bytes passes and 65537 fails. An
                    // oversized signature also reports ManifestInvalid.
                    if (out.size() > 65536) {
                        throw UpdateException(UpdateError.ManifestInvalid)
                    }
                }
            }
        }
        return out.toByteArray()
    }

    companion object {
        const val SIGNATURE_SUFFIX = ".sig"
        /**
         * With an 8 KiB chunk, a body at the 64 KiB cap takes at least eight reads.
         */
        private const val READ_BUFFER_BYTES = 8 * 1024
    }
}
