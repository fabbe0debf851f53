package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.domain.document.SupportedDocumentType

/**
 * The formats that the offline app can open, drawn from the [SupportedDocumentType] set
 * so it cannot drift from the domain.
 */
object SupportedImportCatalog {

    /**
     * The supported formats, in the domain's order. [SupportedDocumentType]'s
     * entries are the source of truth so this list cannot drift from the domain set.
     */
    val entries: List<CatalogEntry> =
        SupportedDocumentType.entries.map { CatalogEntry(it, familyKeyOf(it), readMethodOf(it)) }

    /** The document types the import picker accepts. */
    val pickerTypes: Set<SupportedDocumentType> get() = SupportedDocumentType.entries.toSet()

    /** The extensions the import picker accepts, taken straight from the supported set. */
    val extensions: Set<String> get() = SupportedDocumentType.allExtensions

    /** The set of family keys spanned by the supported formats, in encounter order. */
    val familyKeys: List<String> get() = entries.map { it.familyKey }.distinct()

    /** Look up the entry for [type]. Total over the supported set by construction. */
    fun entry(type: SupportedDocumentType): CatalogEntry =
        entries.first { it.type == type }

    /**
     * The family each supported format belongs to. Markdown and plain text are each their own
     * family; the delimited, Word, PowerPoint, Excel and image formats share one key per family.
     */
    private fun familyKeyOf(type: SupportedDocumentType): String = when (type) {
        // The `when` has no else branch, so a new SupportedDocumentType will not compile until it
        // is given a family key.
        SupportedDocumentType.PDF -> "PDF"
        SupportedDocumentType.MARKDOWN -> "MARKDOWN"
        SupportedDocumentType.PLAIN_TEXT -> "TEXT"
        // CSV and TSV share one key, so familyKeys lists "DELIMITED" once, at CSV's position in
        // the domain order.
        SupportedDocumentType.CSV, SupportedDocumentType.TSV -> "DELIMITED"
        SupportedDocumentType.RTF -> "RTF"
        SupportedDocumentType.DOCX, SupportedDocumentType.DOC -> "WORD"
        SupportedDocumentType.PPTX, SupportedDocumentType.PPT -> "POWERPOINT"
        SupportedDocumentType.XLSX, SupportedDocumentType.XLS -> "EXCEL"
        SupportedDocumentType.HTML -> "HTML"
        SupportedDocumentType.EPUB -> "EPUB"
        // All three image types collapse into one key; the image family counts as one entry in
        // familyKeys.
        SupportedDocumentType.PNG, SupportedDocumentType.JPEG, SupportedDocumentType.TIFF -> "IMAGE"
    }

    /** How the offline app reads a format: HTML through the web reader, images through OCR, the rest natively. */
    private fun readMethodOf(type: SupportedDocumentType): ReadMethod = when (type) {
        // HTML is the only format read through the web reader.
        SupportedDocumentType.HTML -> ReadMethod.WEB
        SupportedDocumentType.PNG,
        SupportedDocumentType.JPEG,
        SupportedDocumentType.TIFF,
        -> ReadMethod.OCR

        // Native formats are listed one by one rather than through else, so a new type must be
        // given a read method explicitly.
        SupportedDocumentType.PDF,
        SupportedDocumentType.MARKDOWN,
        SupportedDocumentType.PLAIN_TEXT,
        SupportedDocumentType.CSV,
        SupportedDocumentType.TSV,
        SupportedDocumentType.RTF,
        SupportedDocumentType.DOCX,
        SupportedDocumentType.DOC,
        SupportedDocumentType.PPTX,
        SupportedDocumentType.PPT,
        SupportedDocumentType.XLSX,
        SupportedDocumentType.XLS,
        SupportedDocumentType.EPUB,
        -> ReadMethod.NATIVE
    }
}
