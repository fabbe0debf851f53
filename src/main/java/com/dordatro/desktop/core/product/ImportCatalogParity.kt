package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.logging.Logger

/**
 * Keeps the three import-format sources — the extractor registry, the file picker,
 * and [SupportedImportCatalog] — from drifting apart.
 */
object ImportCatalogParity {

    /**
     * Extensions outside the supported document types. If any of these is claimed by a wired
     * extractor, it is reported as a stray extension.
     */
    private val PROBE_EXTENSIONS: Set<String> = setOf(
        "pages", "numbers", "key", "odt", "ods", "odp", "json", "xml", "yaml", "yml", "log",
        "text", "svg", "gif", "bmp", "webp", "heic", "eml", "msg", "zip", "mobi", "azw", "tex",
        "rst", "org", "adoc",
    )

    /** Pure check — no side effects. */
    fun verify(
        extractors: List<DocumentExtractor>,
        pickerTypes: Set<SupportedDocumentType>,
    ): ParityReport {
        // One pair per claimed type, so an extractor with three types adds three pairs. It stays a
        // list so that duplicate claims can still be counted.
        val claims = extractors.flatMap { ext -> ext.supportedTypes.map { it to ext } }
        val claimedTypes = claims.map { it.first }
        val catalog = SupportedImportCatalog.pickerTypes

        // Only extensions that map to no supported type are probed. An extractor that accepts one
        // of them, such as "json", makes it stray.
        val strayExtensions = PROBE_EXTENSIONS.filter { ext ->
            SupportedDocumentType.forExtension(ext) == null && extractors.any { it.supports(ext) }
        }.toSet()

        // pickerMismatch is the symmetric difference: catalog {pdf, docx} against picker {pdf,
        // txt} gives {docx, txt}.
        return ParityReport(
            missingExtractors = catalog - claimedTypes.toSet(),
            claimedTwice = claimedTypes.groupingBy { it }.eachCount().filterValues { it > 1 }.keys,
            strayExtensions = strayExtensions,
            pickerMismatch = (catalog - pickerTypes) + (pickerTypes - catalog),
        )
    }

    /**
     * Run the check and surface any drift. Drift is logged as a warning; [failOnDrift] also
     * throws [ImportCatalogDriftException].
     */
    fun enforce(
        extractors: List<DocumentExtractor>,
        pickerTypes: Set<SupportedDocumentType>,
        failOnDrift: Boolean,
        logger: Logger,
    ): ParityReport {
        val report = verify(extractors, pickerTypes)
        if (!report.consistent) {
            logger.warn(
                "import_catalog_parity_failed",
                "missing" to report.missingExtractors.size,
                "claimedTwice" to report.claimedTwice.size,
                "stray" to report.strayExtensions.size,
                "picker" to report.pickerMismatch.size,
            )
            // The warning is logged before the throw, so drift shows in logs even when it fails.
            if (failOnDrift) throw ImportCatalogDriftException(report)
        }
        return report
    }
}
