/*
 * Lets callers notify on any OS; each call returns at once, showing nothing.
 */
package com.dordatro.desktop.core.platform

/**
 * [OsNotifier] for an OS with no notification command: every notification is dropped.
 */
object NoopOsNotifier : OsNotifier {
    override fun notify(title: String, body: String) = Unit
}
