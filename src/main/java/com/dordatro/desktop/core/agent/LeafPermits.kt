package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.chat.LeafKind

/**
 * The leaf gate a plan run holds for one leaf call. UNBOUNDED runs
 * every leaf without a permit.
 */
interface LeafPermits {

    /** Runs [block] while holding a permit for [kind], waiting at most [timeoutMillis]. */
    suspend fun <T> withPermit(kind: LeafKind, timeoutMillis: Long, block: suspend () -> T): T

    companion object {
        /**
         * This ignores kind and timeout and runs the block at once, so it never waits and never
         * times out.
         */
        val UNBOUNDED: LeafPermits = object : LeafPermits {
            override suspend fun <T> withPermit(
                kind: LeafKind, timeoutMillis: Long, block: suspend () -> T,
            ): T = block()
        }
    }
}
