/*
 * Has the same single nullable MAX field as SelectMaxPageForVersion, but is a separate type.
 */
package com.dordatro.desktop.database.workspace

data class SelectMaxRangeEndForVersion(
    val MAX: Long?,
)
