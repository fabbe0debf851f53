/*
 * Asks the usage service to refresh usage for a single workspace.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.domain.ids.WorkspaceId

internal suspend fun AskViewModel.refreshUsage(service: DordatroAiUsageService, workspaceId: WorkspaceId) {
    // The Result is discarded, so any error thrown by the refresh is dropped and never reaches the
    // caller.
    runCatching { service.refresh(workspaceId) }
}
