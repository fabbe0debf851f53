/*
 * Lists the platforms a device can report when requesting a registration challenge.
 */
package com.dordatro.desktop.core.auth.team

enum class TeamDevicePlatform {
    MACOS,
    WINDOWS,
}
