package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.features.settings.defaultDeviceDisplayName

/** Registers this device for the workspace's account under the default
 *  device display name. */
internal class RegisterWorkspaceDevice(private val appDependencies: AppDependencies) {
    suspend operator fun invoke(workspaceId: WorkspaceId) {
        // The default display name is computed on each call, not captured when this object is
        // built.
        appDependencies.registerDeviceForAccount(workspaceId, defaultDeviceDisplayName())
    }
}
