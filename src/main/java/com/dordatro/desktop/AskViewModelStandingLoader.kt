package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** Refreshes the device standing for a workspace and returns it, if any. */
internal class AskViewModelStandingLoader(
    private val dependencies: AppDependencies,
    private val workspaceId: WorkspaceId,
) {
    /**
     * Yields null whenever the refresh itself returns null for this workspace.
     */
    suspend operator fun invoke(): DeviceStanding? =
        dependencies.refreshDeviceStanding(workspaceId)?.standing
}
