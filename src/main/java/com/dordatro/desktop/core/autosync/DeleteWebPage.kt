package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.ingestion.web.FetchedPage
import java.nio.file.Files

/**
 * Deletes a fetched page's file if it exists; returns whether a file was deleted.
 */
internal fun deleteWebPage(page: FetchedPage): Boolean =
    Files.deleteIfExists(page.path)
