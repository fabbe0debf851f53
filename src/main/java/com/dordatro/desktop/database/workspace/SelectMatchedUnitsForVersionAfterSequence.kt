/*
 * Has the same id and sequence shape as SelectMatchedUnitsForVersion, yet is a separate type.
 */
package com.dordatro.desktop.database.workspace

data class SelectMatchedUnitsForVersionAfterSequence(
    val id: String,
    val sequence: Long,
)
