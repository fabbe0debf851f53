/*
 * Wraps a suspend block; invoke runs it, ignoring the scope argument.
 */
package com.dordatro.desktop.core.sync

import kotlinx.coroutines.CoroutineScope

private class WithWriteBlock(
    private val block: suspend () -> Any?,
) {
    suspend fun invoke(scope: CoroutineScope): Any? = block()
}
