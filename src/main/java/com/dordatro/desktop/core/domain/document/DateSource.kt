package com.dordatro.desktop.core.domain.document

/**
 * Where a date candidate came from. [USER] is the manual override; [PDF_INFO]/[XMP]/[OFFICE_CORE]/
 * [EPUB_DC]/[HTML_META] are embedded file metadata; [ORIGINAL_FILE_MTIME] is the file's
 * last-modified time.
 */
enum class DateSource {
    USER,
    CONTENT_HEADER,

    // Embedded file metadata — distinct sources so provenance stays visible.
    PDF_INFO,
    XMP,
    OFFICE_CORE,
    EPUB_DC,
    HTML_META,
    FILENAME,
    FOLDER_PATH,

    /**
     * The source file's last-modified time.
     */
    ORIGINAL_FILE_MTIME,
    ;

    /** Whether this source is embedded file metadata. */
    val isFileMetadata: Boolean get() = this in FILE_METADATA

    /**
     * USER, CONTENT_HEADER, FILENAME, FOLDER_PATH and ORIGINAL_FILE_MTIME stay out of this set, so
     * isFileMetadata is false for them.
     */
    private companion object {
        val FILE_METADATA: Set<DateSource> =
            setOf(PDF_INFO, XMP, OFFICE_CORE, EPUB_DC, HTML_META)
    }
}
