/*
 * Gives each document kind a media type and lowercase extensions. The companion holds the union of
 * all extensions and looks up a kind by extension, ignoring case.
 */
package com.dordatro.desktop.core.domain.document

/**
 * Every supported document kind, with its media type and the file extensions that map to it.
 */
enum class SupportedDocumentType(
    val mediaType: String,
    val extensions: Set<String>,
) {
    PDF("application/pdf", setOf("pdf")),
    MARKDOWN("text/markdown", setOf("md", "markdown")),
    PLAIN_TEXT("text/plain", setOf("txt")),
    CSV("text/csv", setOf("csv")),
    TSV("text/tab-separated-values", setOf("tsv")),
    RTF("application/rtf", setOf("rtf")),
    DOCX(
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        setOf("docx"),
    ),
    DOC("application/msword", setOf("doc")),
    PPTX(
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        setOf("pptx"),
    ),
    PPT("application/vnd.ms-powerpoint", setOf("ppt")),
    XLSX(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        setOf("xlsx"),
    ),
    XLS("application/vnd.ms-excel", setOf("xls")),
    HTML("text/html", setOf("html", "htm")),
    EPUB("application/epub+zip", setOf("epub")),
    PNG("image/png", setOf("png")),
    JPEG("image/jpeg", setOf("jpg", "jpeg")),
    TIFF("image/tiff", setOf("tif", "tiff")),
    ;

    companion object {
        /**
         * The set is built in declaration order, so "pdf" comes first. No extension is shared
         * between kinds, so each kind adds all of its own.
         */
        val allExtensions: Set<String> = entries.flatMapTo(linkedSetOf()) { it.extensions }

        fun forExtension(extension: String?): SupportedDocumentType? {
            // A null extension returns null. Lowercasing lets "PDF" match. A leading dot is not
            // removed, so ".pdf" matches nothing.
            val normalized = extension?.lowercase() ?: return null
            // The first kind in declaration order that lists the extension wins. An unknown
            // extension returns null.
            return entries.firstOrNull { normalized in it.extensions }
        }
    }
}
