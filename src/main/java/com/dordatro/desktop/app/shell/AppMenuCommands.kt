package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination

/**
 * The shell callbacks the native menu bar needs, bundled so they can be passed around as
 * one value.
 */
class AppMenuCommands(
    val newBrain: () -> Unit,
    val addFiles: (() -> Unit)?,
    val addFolder: (() -> Unit)?,
    val addWebPage: (() -> Unit)?,
    val openSettings: () -> Unit,
    /** Close the window. */
    val closeWindow: () -> Unit,
    val toggleSidebar: () -> Unit,
    /** Current sidebar state ⇒ the View ▸ Sidebar checkbox. */
    val sidebarVisible: Boolean,
    val goTo: (AppDestination) -> Unit,
    /** View ▸ Text size ⇒ the type-scale steps. */
    val textBigger: () -> Unit,
    val textSmaller: () -> Unit,
    val textActual: () -> Unit,
    /** Start a fresh chat. */
    val newChat: () -> Unit,
    /** Chat ▸ Stop generating the answer. */
    val stopAnswer: (() -> Unit)?,
    /** Chat ▸ Rename/Delete this chat. */
    val renameChat: (() -> Unit)? = null,
    val deleteChat: (() -> Unit)? = null,
    /** Help ▸ Welcome guide ⇒ reopen it. */
    val showWelcomeGuide: (() -> Unit)? = null,
    /** Import data from the classic app. */
    val importFromClassic: (() -> Unit)? = null,
    /** Open the support path. */
    val contactSupport: (() -> Unit)? = null,
)
