package com.dordatro.desktop.core.ingestion

/**
 * Why a dropped folder contributed no files. A folder with importable files
 * is never refused for carrying other file types.
 */
enum class FolderRefusal {
    /** No importable file anywhere under the folder (within depth). */
    EMPTY,

    /** More candidates than the per-folder file ceiling allows. */
    TOO_LARGE,
}
