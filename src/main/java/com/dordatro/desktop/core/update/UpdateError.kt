package com.dordatro.desktop.core.update

/**
 * Why an update step failed. Each case carries a stable [code] rather than localized text.
 */
sealed interface UpdateError {
    /**
     * UpdateException uses this as its message, so each case keeps its own value, unchanged, for
     * anything that matches on it.
     */
    val code: String

    /** No network / the feed could not be reached. */
    data object Offline : UpdateError {
        override val code = "OFFLINE"
    }

    /** The feed arrived but is not a release manifest this build can use. */
    data object ManifestInvalid : UpdateError {
        override val code = "MANIFEST_INVALID"
    }

    /** The manifest's signature did not verify. */
    data object SignatureInvalid : UpdateError {
        override val code = "SIGNATURE_INVALID"
    }

    /** The artifact's checksum did not match the manifest. */
    data object ChecksumMismatch : UpdateError {
        override val code = "CHECKSUM_MISMATCH"
    }

    /** The platform's native code signature of the artifact did not verify. */
    data object NativeSignatureInvalid : UpdateError {
        override val code = "NATIVE_SIGNATURE_INVALID"
    }

    /** The download could not complete; [status] is the HTTP status when there was one. */
    data class DownloadFailed(val status: Int?) : UpdateError {
        /**
         * Every HTTP status, and no status at all, yields this same code; only [status] tells
         * these failures apart.
         */
        override val code = "DOWNLOAD_FAILED"
    }

    /** Not enough usable space for the release; [missingBytes] is the shortfall. */
    data class DiskFull(val missingBytes: Long) : UpdateError {
        /**
         * As with DownloadFailed, the code omits [missingBytes], so callers needing the amount
         * must read the field.
         */
        override val code = "DISK_FULL"
    }

    /** The install step failed. */
    data object InstallFailed : UpdateError {
        override val code = "INSTALL_FAILED"
    }

    /** The host install layout can't be replaced in place. */
    data object UnsupportedInstall : UpdateError {
        override val code = "UNSUPPORTED_INSTALL"
    }

    /** The app was installed from a channel whose store handles updates. Distinct from
        [UnsupportedInstall]. */
    data object StoreManaged : UpdateError {
        override val code = "STORE_MANAGED"
    }
}
