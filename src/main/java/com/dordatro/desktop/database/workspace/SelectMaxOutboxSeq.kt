/*
 * Wraps one nullable Long max_seq, which callers must check for null before arithmetic.
 */
package com.dordatro.desktop.database.workspace

data class SelectMaxOutboxSeq(
    val max_seq: Long?,
)
