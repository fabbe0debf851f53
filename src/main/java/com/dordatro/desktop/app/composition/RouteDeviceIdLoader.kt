/*
 * Loads the stored device id as a string from the global database, building new SqlDelight records
 * on each call and yielding null when no record loads.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.database.GlobalDatabaseHandle

internal class RouteDeviceIdLoader(
    private val handle: GlobalDatabaseHandle,
    private val dependencies: AppDependencies,
) {
    operator fun invoke(): String? =
        SqlDelightDeviceIdentityRecords(handle.database, dependencies.clock).load()?.deviceId?.value
}
