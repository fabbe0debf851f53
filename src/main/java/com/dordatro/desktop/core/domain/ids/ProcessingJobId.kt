/*
 * Processing job ids; any string is accepted unchanged.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

/** A processing job identifier. */
@JvmInline
value class ProcessingJobId(val value: String) {
    companion object {
        /**
         * Draws a fresh random UUID.
         */
        fun random(): ProcessingJobId = ProcessingJobId(UUID.randomUUID().toString())
    }
}
