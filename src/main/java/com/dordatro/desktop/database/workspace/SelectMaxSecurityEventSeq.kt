/*
 * Holds one query result row whose MAX value may be null.
 */
package com.dordatro.desktop.database.workspace

data class SelectMaxSecurityEventSeq(
    val MAX: Long?,
)
