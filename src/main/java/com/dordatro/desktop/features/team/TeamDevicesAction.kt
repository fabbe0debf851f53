/*
 * Each variant carries only the id of one device that a team action targets.
 */
package com.dordatro.desktop.features.team

sealed interface TeamDevicesAction {
    data class Approve(val deviceId: String) : TeamDevicesAction
    data class Block(val deviceId: String) : TeamDevicesAction
    data class Unblock(val deviceId: String) : TeamDevicesAction
}
