package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Reads the signed-in account's per-device access state for [id] through
 * [AppDependencies.personalDeviceAccess].
 */
internal class PersonalDeviceAccessLookup(
    private val appDependencies: AppDependencies,
) : suspend (WorkspaceId) -> PersonalDeviceAccess?

{ 
    override suspend fun invoke(id: WorkspaceId): PersonalDeviceAccess?

{
    // A null access state is returned as is, so callers must handle its absence.
    return appDependencies.personalDeviceAccess(id)
}

}
