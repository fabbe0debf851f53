/*
 * Exposes dismissing the device standing notice as a plain no-argument callback.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies

internal class DeviceStandingNoticeDismissAction(
    private val dependencies: AppDependencies,
) : () -> Unit {
    override fun invoke() = dependencies.dismissDeviceStandingNotice()
}
