package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * Dla jednego docelowego device-a:
 *  - targetDeviceId: kto dostaje wrap,
 *  - wrappedKey:     zaszyfrowany klucz,
 *  - wrapAlgorithmVersion: wersja schematu wrap-a (domyślnie = 1).
 */
data class ScreenDirectoryKeyWrap(
    val targetDeviceId: DeviceId,
    val wrappedKey: ByteArray,
    val wrapAlgorithmVersion: Int = 1,
)
