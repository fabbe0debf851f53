/*
 * Feeds each import progress update to onProgress in order, suspending until the progress flow
 * ends.
 */
package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.ingestion.ImportProgress
import kotlinx.coroutines.flow.Flow

internal suspend fun DocumentsViewModel.collectProgress(progress: Flow<ImportProgress>) {
    progress.collect { onProgress(it) }
}
