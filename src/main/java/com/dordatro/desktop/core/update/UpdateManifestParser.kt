package com.dordatro.desktop.core.update

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Parses and validates the release manifest. Oversized bodies, malformed JSON,
 * unsupported schemas, bad versions, and bad artifacts all collapse to
 * [UpdateError.ManifestInvalid].
 */
class UpdateManifestParser(
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    /**
     * Validates the manifest shape and, per artifact, that the URL is HTTPS,
     * the size is positive, and the checksum is a SHA-256 hex string. A
     * failure of any of these collapses to [UpdateError.ManifestInvalid].
     */
    fun parse(bytes: ByteArray): ParsedManifest {
        // The limit is 64 * 1024 = 65536 bytes; a 65537-byte body is rejected without being
        // decoded.
        val decoded = if (bytes.size > MAX_MANIFEST_BYTES) null else decode(bytes)
        val parsedVersion = decoded?.let { AppVersion.parse(it.version) }
        val parsedStoreVersion =
            decoded?.windowsStoreVersion?.let { AppVersion.parse(it) }
        // A missing Store version is allowed. A present but unparseable one rejects the whole
        // manifest, not just the Store view.
        val parsedStoreVersionValid =
            decoded?.windowsStoreVersion == null || parsedStoreVersion != null
        // An empty artifacts map passes validation, because all() is true when there are no
        // artifacts; releaseFor then returns null for every platform.
        if (decoded == null ||
            parsedVersion == null ||
            !parsedStoreVersionValid ||
            decoded.schemaVersion != UpdateManifest.SUPPORTED_SCHEMA_VERSION ||
            !decoded.artifacts.values.all { isValid(it) }
        ) {
            throw UpdateException(UpdateError.ManifestInvalid)
        }
        return ParsedManifest(
            version = parsedVersion,
            notes = decoded.notes,
            artifacts = decoded.artifacts,
            windowsStoreVersion = parsedStoreVersion,
        )
    }

    /**
     * The Store-release view of an already-validated [ParsedManifest], or
     * null if the manifest carries no `windowsStoreVersion`. The Store view
     * reuses the same top-level [ParsedManifest.notes] as the direct-install
     * view.
     */
    fun storeReleaseFor(manifest: ParsedManifest): StoreRelease? =
        manifest.windowsStoreVersion?.let { StoreRelease(version = it, notes = manifest.notes) }

    private fun decode(bytes: ByteArray): UpdateManifest? =
        try {
            json.decodeFromString<UpdateManifest>(bytes.decodeToString())
        } catch (exception: SerializationException) {
            // Malformed JSON: collapse to the validation error.
            null
        } catch (exception: IllegalArgumentException) {
            // Other argument failures during decoding also become null, so parse reports them as
            // ManifestInvalid.
            null
        }

    // Null means this manifest has no artifact for the platform. It is not a validation error.
    fun releaseFor(manifest: ParsedManifest, platform: UpdatePlatform): UpdateRelease? =
        manifest.artifacts[platform.key]?.let {
            UpdateRelease(
                version = manifest.version,
                notes = manifest.notes,
                platform = platform,
                artifact = it,
            )
        }

    private fun isValid(artifact: UpdateArtifact): Boolean =
        artifact.url.startsWith(HTTPS_PREFIX) &&
            artifact.sizeBytes > 0 &&
            UpdateChecksum.isSha256Hex(artifact.sha256)

    companion object {
        private const val HTTPS_PREFIX = "https://"

        // Checked before decoding so an oversized body can't be materialized
        // as a String just to be rejected.
        const val MAX_MANIFEST_BYTES = 64 * 1024
    }
}
