package com.dordatro.desktop.core.export

/** A document format an answer can be exported to. */
enum class ExportFormat(val extension: String) {
    /**
     * The extension is stored without its dot; callers add it.
     */
    DOCX("docx"),
}
