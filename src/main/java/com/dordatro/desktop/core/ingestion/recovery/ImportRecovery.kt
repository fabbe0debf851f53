package com.dordatro.desktop.core.ingestion.recovery

import com.dordatro.desktop.core.data.document.ImportPersistencePort

/**
 * Marks imports that were interrupted before they finished as `FAILED` in the store.
 */
class ImportRecovery(private val persistence: ImportPersistencePort) {

    /** @return how many interrupted imports were marked failed. */
    suspend fun recoverInterruptedImports(): Int = persistence.markInterruptedImportsFailed()
}
