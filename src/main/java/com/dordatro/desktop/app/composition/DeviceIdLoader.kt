package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.domain.ids.DeviceId

/** Loads the stored device identity's id, or null when no identity is
 *  stored. */
class DeviceIdLoader(private val identityRecords: SqlDelightDeviceIdentityRecords) : () -> DeviceId? {
    /**
     * A missing identity record yields null rather than an error; storage is read on every call.
     */
    override fun invoke(): DeviceId? = identityRecords.load()?.deviceId
}
