/*
 * Holds one device's wrap algorithm version and wrapped key bytes.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.DeviceId

internal class Wrap(val deviceId: DeviceId, val version: Int, val bytes: ByteArray)
