/*
 * Models asset installation as idle, downloading, done or failed; the downloading and failed
 * states carry byte counts.
 */
package com.dordatro.desktop.core.assets

public sealed interface AssetInstallState {
    public data object Idle : AssetInstallState

    public data class Downloading(
        val bytesDone: Long,
        val bytesTotal: Long,
        val purpose: AssetPurpose,
        val groupsDone: Int,
        val groupsTotal: Int,
    ) : AssetInstallState {
        /**
         * Zero or negative totals give 0; otherwise the ratio is clamped, so 150 of 100 bytes
         * gives 1.
         */
        val fraction: Float
            get() = if (bytesTotal <= 0) 0f else (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f)
    }

    public data object Done : AssetInstallState

    public data class Failed(
        val reason: AssetInstallFailure,
        val bytesDone: Long,
        val bytesTotal: Long,
        val detail: String? = null,
    ) : AssetInstallState
}
