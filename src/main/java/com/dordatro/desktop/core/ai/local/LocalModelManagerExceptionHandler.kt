/*
 * Sends every uncaught coroutine failure to the manager's logger as an error. The element is
 * registered under the key it is given, so a coroutine context can hold it.
 */
package com.dordatro.desktop.core.ai.local

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Routes an unexpected coroutine failure to the manager's log. */
private class LocalModelManagerExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val manager: LocalModelManager,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * It only logs. The context argument is ignored, and the failure is neither rethrown nor
     * retried.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        manager.logger.error("local_llm_unexpected_failure", exception)
    }
}
