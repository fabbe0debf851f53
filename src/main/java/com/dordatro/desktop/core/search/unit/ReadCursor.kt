package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Reading progress, tied to the `versionId` + `sourceRevisionId` it was made for.
 *
 * - [nextSequence] — index of the next unit to read within the target;
 * - [charOffset] — character progress within the unit at [nextSequence];
 * - [consumedUnits] — units consumed so far.
 */
data class ReadCursor(
    val versionId: DocumentVersionId,
    val sourceRevisionId: String,
    val target: ResolvedTarget,
    val nextSequence: Int,
    val charOffset: Int,
    val consumedUnits: Int,
)
