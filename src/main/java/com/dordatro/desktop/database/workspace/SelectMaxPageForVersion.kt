/*
 * Wraps a nullable Long field named MAX, which must be null-checked before use.
 */
package com.dordatro.desktop.database.workspace

data class SelectMaxPageForVersion(
    val MAX: Long?,
)
