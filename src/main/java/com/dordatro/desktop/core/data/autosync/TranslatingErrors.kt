package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException

import java.util.concurrent.CancellationException

/**
 * Execute [block], translating any non-[DocumentException] [Exception] into a
 * [DocumentException] carrying [DocumentError.DatabaseFailure].
 *
 * [DocumentException] and [CancellationException] are re-thrown unchanged.
 * Non-[Exception] throwables are not intercepted and propagate normally.
 */
internal inline fun <T> SqlDelightAutoSyncRepository.translating(block: () -> T): T = try {
    // The catch order matters: both rethrown types are Exceptions, so listing them after the
    // general clause would wrap them in DatabaseFailure. Being inline, block may suspend.
    block()
} catch (e: DocumentException) {
    // Re-throw domain exceptions unchanged.
    throw e
} catch (e: CancellationException) {
    // Coroutine cancellation must not be swallowed — let it propagate.
    throw e
} catch (e: Exception) {
    // Any other exception: wrap in DatabaseFailure so callers only see DocumentException.
    throw DocumentException(DocumentError.DatabaseFailure, e)
}
