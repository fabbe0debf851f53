package com.dordatro.desktop.app.composition

import java.time.ZoneId

/**
 * Injected `(): ZoneId`. Reads [ZoneId.systemDefault] per call so a machine-zone
 * change takes effect without a restart.
 */
internal object SystemZoneProvider : () -> ZoneId {
    /**
     * Not cached: each call returns the JVM's current default zone.
     */
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
