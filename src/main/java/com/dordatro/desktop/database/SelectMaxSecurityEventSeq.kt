/*
 * Holds one nullable Long named MAX, so readers must handle null.
 */
package com.dordatro.desktop.database

data class SelectMaxSecurityEventSeq(
    val MAX: Long?,
)
