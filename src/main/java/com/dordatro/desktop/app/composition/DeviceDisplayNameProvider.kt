/*
 * Exposes a name supplier as a suspend callable, ignoring the passed coroutine scope.
 */
package com.dordatro.desktop.app.composition

import kotlinx.coroutines.CoroutineScope

internal class DeviceDisplayNameProvider(private val deviceDisplayName: () -> String) {
    suspend operator fun invoke(scope: CoroutineScope): String = deviceDisplayName()
}
