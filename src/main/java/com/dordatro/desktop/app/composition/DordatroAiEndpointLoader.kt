/*
 * Supplies a Dordatro AI endpoint built by the dependencies from the control plane URL, which is
 * read again on every invocation.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint

internal class DordatroAiEndpointLoader(private val dependencies: AppDependencies) : suspend () -> DordatroAiEndpoint {
    override suspend fun invoke(): DordatroAiEndpoint = dependencies.dordatroAiEndpoint(dependencies.controlPlaneUrl())
}
