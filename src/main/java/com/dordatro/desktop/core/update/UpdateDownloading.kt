package com.dordatro.desktop.core.update

import java.nio.file.Path

/** Fetches a release's artifact and hands it back only once its checksum verifies. */
interface UpdateDownloading {
    /** The artifact already on disk for [release] when it verifies, else null. */
    suspend fun verifiedArtifact(release: UpdateRelease): Path?

    /** Downloads (or resumes) the artifact of [release] and returns it verified. */
    suspend fun download(release: UpdateRelease, listener: DownloadProgressListener): Path
}
