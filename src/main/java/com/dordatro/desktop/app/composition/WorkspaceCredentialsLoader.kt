/*
 * Resolves AI credentials for a workspace id through the dependencies; the result is null when the
 * dependencies provide none.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.domain.ids.WorkspaceId

internal class WorkspaceCredentialsLoader(private val dependencies: AppDependencies) {
    suspend operator fun invoke(id: WorkspaceId): DordatroAiCredentials? = dependencies.dordatroAiCredentials(id)
}
