/*
 * Fixed set of three actions a recovery grant's permissions can name.
 */
package com.dordatro.desktop.core.auth.team

enum class ScreenBreakGlassPermission {
    PULL,
    SNAPSHOT_LIST,
    BLOB_GET,
}
