package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import java.util.concurrent.CancellationException

/**
 * Translates any database-level failure to
 * `DocumentException(DocumentError.DatabaseFailure)` while rethrowing
 * `DocumentException` (already a domain error) and
 * `CancellationException` (cooperative cancellation, must propagate).
 */
internal inline fun <T> SqlDelightImportPersistence.translating(block: () -> T): T =
    try {
        block()
    } catch (domainFailure: DocumentException) {
        // This clause comes first so domain errors are not rewrapped by the Exception clause
        // below.
        throw domainFailure
    } catch (cancellation: CancellationException) {
        // CancellationException is an Exception. Without this clause it would be wrapped, and
        // cancellation would not propagate.
        throw cancellation
    } catch (databaseFailure: Exception) {
        // Only Exception is caught here. Errors pass through untouched.
        throw DocumentException(DocumentError.DatabaseFailure, databaseFailure)
    }
