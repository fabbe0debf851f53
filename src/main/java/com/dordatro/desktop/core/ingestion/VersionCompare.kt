package com.dordatro.desktop.core.ingestion

/**
 * Strategy for comparing document versions: by raw bytes or by text.
 */
enum class VersionCompare {
    BYTES,
    TEXT,
}
