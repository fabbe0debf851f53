/*
 * Wraps the single source revision id for a version, which may be null.
 */
package com.dordatro.desktop.database.workspace

data class SelectSourceRevisionForVersion(
    val source_revision_id: String?,
)
