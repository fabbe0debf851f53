/*
 * Pairs a label string with a no-argument callback to be run.
 */
package com.dordatro.desktop.app.announcements

internal class AnnouncementAction(
    val label: String,
    val run: () -> Unit,
)
