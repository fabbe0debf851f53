package com.dordatro.desktop.core.ingestion.web

import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.knowledge.SourceType
import com.dordatro.desktop.core.ingestion.ImportDocumentsUseCase
import com.dordatro.desktop.core.ingestion.ImportProgress
import com.dordatro.desktop.core.ingestion.ImportSource
import com.dordatro.desktop.core.ingestion.ImportStage
import com.dordatro.desktop.core.logging.Logger
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Imports a web page as a knowledge source. It fetches the page and then hands the result to
 * [importDocuments] as an ordinary [SourceType.WEB] source that cites the page's final URL.
 *
 * This class emits progress for the fetch step. [importDocuments] streams every later step.
 * A [DocumentException] during the fetch becomes an [ImportStage.Failed] progress event.
 * It is not rethrown.
 */
class ImportWebPageUseCase(
    private val fetcher: WebPageFetcher,
    private val importDocuments: ImportDocumentsUseCase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    fun importWebPage(
        brainId: BrainId,
        url: String,
    ): Flow<ImportProgress> =
        channelFlow {
            val displayName = displayNameFor(url)
            send(ImportProgress(displayName, null, ImportStage.Fetching))

            val fetched =
                try {
                    fetcher.fetch(url)
                } catch (e: CancellationException) {
                    // Kept ahead of the DocumentException handler so cancellation always
                    // propagates instead of becoming a Failed event.
                    throw e
                } catch (e: DocumentException) {
                    logger.warn("web_import_rejected", "code" to e.error.code)
                    send(ImportProgress(displayName, null, ImportStage.Failed(e.error)))
                    // Nothing was fetched, so there is no temp file to delete and the pipeline
                    // never runs.
                    return@channelFlow
                }

            // The try starts only after a successful fetch, so the finally block always has a file
            // to delete.
            try {
                // A blank title counts as missing. The fallback is built from the final URL, not
                // the requested one.
                val source =
                    ImportSource(
                        fetched.path,
                        fetched.finalUrl,
                        SourceType.WEB,
                        fetched.title?.takeIf { it.isNotBlank() } ?: displayNameFor(fetched.finalUrl),
                    )
                importDocuments.importSources(brainId, listOf(source)).collect { send(it) }
            } finally {
                // Delete the fetched temp file under NonCancellable, so that a cancelled import
                // does not leak it.
                withContext(NonCancellable + ioDispatcher) { Files.deleteIfExists(fetched.path) }
            }
        }

    companion object {
        /** Host + path of [url]. Without a host it is the trimmed URL, or "document" when that is empty. */
        fun displayNameFor(url: String): String {
            // A malformed URL becomes null instead of throwing.
            val uri = runCatching { URI(url.trim()) }.getOrNull()
            if (uri?.host != null) return uri.host + uri.path.orEmpty().trimEnd('/')
            return url.trim().ifEmpty { "document" }
        }
    }
}
