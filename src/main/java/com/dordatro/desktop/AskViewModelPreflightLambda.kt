/*
 * Exposes the model preflight check as a suspend function of a workspace id.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.agent.ModelPreflight
import com.dordatro.desktop.core.domain.ids.WorkspaceId

internal class AskViewModelPreflightLambda(private val dependencies: AppDependencies) :
    suspend (WorkspaceId) -> ModelPreflight {
    /**
     * Calls agentEdge with this id on every invocation, so nothing is cached between calls.
     */
    override suspend operator fun invoke(id: WorkspaceId): ModelPreflight =
        dependencies.agentEdge(id).preflight.preflight()
}
