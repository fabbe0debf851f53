/*
 * Maps a media type to a page kind by membership in two fixed sets, and null or any unlisted type
 * falls through to PAGE.
 */
package com.dordatro.desktop.core.search.assemble

/** Page-like unit of a document, resolved from its media type. */
enum class PageKind {
    PAGE, SLIDE, SHEET;

    companion object {
        private val SLIDE_MEDIA_TYPES = setOf(
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .pptx
            "application/vnd.ms-powerpoint", // .ppt
        )
        private val SHEET_MEDIA_TYPES = setOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
            "application/vnd.ms-excel", // .xls
        )

        /**
         * Matching is exact string equality, so added parameters or different letter case yield
         * PAGE.
         */
        fun forMediaType(mediaType: String?): PageKind = when (mediaType) {
            in SLIDE_MEDIA_TYPES -> SLIDE
            in SHEET_MEDIA_TYPES -> SHEET
            else -> PAGE
        }
    }
}
