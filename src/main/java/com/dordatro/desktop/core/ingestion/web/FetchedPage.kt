package com.dordatro.desktop.core.ingestion.web

import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import java.nio.file.Path

/**
 * A fetched web page stored on disk, ready for the normal ingestion pipeline.
 *
 * @property path the fetched file on disk. It is a temp file that the caller **must delete** when done.
 * @property finalUrl the URL of the fetched page. It is stored as the citation URL.
 * @property title the page title, or `null` when it has none. Callers then fall back to the URL.
 * @property type the document type of the fetched file.
 */
data class FetchedPage(
    val path: Path,
    val finalUrl: String,
    val title: String?,
    val type: SupportedDocumentType,
)
