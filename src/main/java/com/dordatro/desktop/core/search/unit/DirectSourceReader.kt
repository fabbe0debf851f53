/*
 * Suspending contract that turns one read request into one result variant.
 */
package com.dordatro.desktop.core.search.unit

interface DirectSourceReader {
    suspend fun read(request: DirectReadRequest): DirectReadResult
}
