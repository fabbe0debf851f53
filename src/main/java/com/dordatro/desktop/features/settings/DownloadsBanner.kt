/*
 * Shows the missing-downloads banner with a single Download action when visible is true, and
 * composes nothing otherwise. The caller owns both the flag and what the download does.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.Banner

/** The sidebar's notice while required content is missing, with a download for all of it. */
@Composable
fun DownloadsBanner(
    visible: Boolean,
    onDownload: () -> Unit,
) {
    if (!visible) return
    Banner(
        "Some downloads are missing",
        detail = "Search, privacy protection and scanned pages need them.",
        actions = { AppButton("Download", onClick = onDownload) },
    )
}
