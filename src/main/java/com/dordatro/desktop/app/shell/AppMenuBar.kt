/*
 * Builds the desktop window's native menu bar from an AppMenuCommands value, placing the File,
 * View, Chat, Window and Help menus left to right in the order they are called. Commands held as
 * nullable fields become items that are disabled while the field is null, so the caller controls
 * availability just by setting or clearing a handler. The Window menu skips the commands object
 * and changes the AWT frame's extended state directly.
 */
package com.dordatro.desktop.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuBarScope
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.ui.design.Platform
import java.awt.Frame

@Composable
fun FrameWindowScope.AppMenuBar(commands: AppMenuCommands) {
    // The scope's window is passed on as an AWT Frame so the Window menu can read and write its
    // extendedState bits.
    val frame = window
    MenuBar {
        FileMenu(commands)
        ViewMenu(commands)
        ChatMenu(commands)
        WindowMenu(frame)
        HelpMenu(commands)
    }
}

@Composable
private fun MenuBarScope.HelpMenu(commands: AppMenuCommands) {
    Menu("Help") {
        // Nullable commands all follow one pattern: the item is enabled only when the handler is
        // non-null, and the click uses a safe call, so a handler cleared after the menu was built
        // does nothing instead of throwing.
        Item(
            text = "Show Welcome Guide",
            enabled = commands.showWelcomeGuide != null,
            onClick = { commands.showWelcomeGuide?.invoke() },
        )
        Item(
            text = "Contact Us…",
            enabled = commands.contactSupport != null,
            onClick = { commands.contactSupport?.invoke() },
        )
    }
}

@Composable
private fun MenuBarScope.FileMenu(commands: AppMenuCommands) {
    Menu("File") {
        // Handlers passed straight to onClick are non-null, so these items have no enabled
        // argument and stay enabled.
        Item(
            text = "New Brain",
            shortcut = Platform.shortcut(Key.B),
            onClick = commands.newBrain,
        )
        Item(
            text = "Import from Dordatro Classic…",
            enabled = commands.importFromClassic != null,
            onClick = { commands.importFromClassic?.invoke() },
        )
        // The three Add items share Key.O and differ only by modifier: none, shift, or alt.
        Item(
            text = "Add Files…",
            enabled = commands.addFiles != null,
            shortcut = Platform.shortcut(Key.O),
            onClick = { commands.addFiles?.invoke() },
        )
        Item(
            text = "Add Folder…",
            enabled = commands.addFolder != null,
            shortcut = Platform.shortcut(Key.O, shift = true),
            onClick = { commands.addFolder?.invoke() },
        )
        Item(
            text = "Add Web Page…",
            enabled = commands.addWebPage != null,
            shortcut = Platform.shortcut(Key.O, alt = true),
            onClick = { commands.addWebPage?.invoke() },
        )
        // On macOS, Settings lives in the application menu instead.
        if (!Platform.isMac) {
            // This separator sits inside the check, so on macOS the Add items are followed by a
            // single separator before Close Window.
            Separator()
            Item(
                text = "Settings…",
                shortcut = Platform.shortcut(Key.Comma),
                onClick = commands.openSettings,
            )
        }
        Separator()
        Item(
            text = "Close Window",
            shortcut = Platform.shortcut(Key.W),
            onClick = commands.closeWindow,
        )
    }
}

@Composable
private fun MenuBarScope.ViewMenu(commands: AppMenuCommands) {
    Menu("View") {
        // The label is chosen from sidebarVisible each time this composes. This item uses
        // controlShortcut, while every other item uses shortcut.
        Item(
            text = if (commands.sidebarVisible) "Hide Sidebar" else "Show Sidebar",
            shortcut = Platform.controlShortcut(Key.S),
            onClick = commands.toggleSidebar,
        )
        Separator()
        // Navigation items pass a destination to the single goTo handler instead of having one
        // handler each.
        Item(
            text = "Home",
            shortcut = Platform.shortcut(Key.One),
            onClick = { commands.goTo(AppDestination.Home) },
        )
        Item(
            text = "Brains",
            shortcut = Platform.shortcut(Key.Two),
            onClick = { commands.goTo(AppDestination.Brains) },
        )
        Separator()
        Item(
            text = "Bigger Text",
            shortcut = Platform.shortcut(Key.Equals),
            onClick = commands.textBigger,
        )
        Item(
            text = "Smaller Text",
            shortcut = Platform.shortcut(Key.Minus),
            onClick = commands.textSmaller,
        )
        Item(
            text = "Actual Size",
            shortcut = Platform.shortcut(Key.Zero),
            onClick = commands.textActual,
        )
    }
}

@Composable
private fun MenuBarScope.ChatMenu(commands: AppMenuCommands) {
    Menu("Chat") {
        Item(
            text = "New Chat",
            shortcut = Platform.shortcut(Key.N),
            onClick = commands.newChat,
        )
        Item(
            text = "Stop Answer",
            enabled = commands.stopAnswer != null,
            shortcut = Platform.shortcut(Key.Period),
            onClick = { commands.stopAnswer?.invoke() },
        )
        Separator()
        Item(
            text = "Rename Chat…",
            enabled = commands.renameChat != null,
            onClick = { commands.renameChat?.invoke() },
        )
        Item(
            text = "Delete Chat…",
            enabled = commands.deleteChat != null,
            onClick = { commands.deleteChat?.invoke() },
        )
    }
}

@Composable
private fun MenuBarScope.WindowMenu(window: Frame) {
    Menu("Window") {
        // OR keeps the existing bits. For example, a maximized frame has state 6, and 6 or 1 gives
        // 7, so restoring returns it to maximized.
        Item(
            text = "Minimize",
            shortcut = Platform.shortcut(Key.M),
            onClick = {
                window.extendedState = window.extendedState or Frame.ICONIFIED
            },
        )
        // XOR flips both maximize bits: 0 xor 6 gives 6 (maximized) and 6 xor 6 gives 0 (normal),
        // so the same item zooms and unzooms.
        Item(
            text = "Zoom",
            onClick = {
                window.extendedState = window.extendedState xor Frame.MAXIMIZED_BOTH
            },
        )
    }
}
