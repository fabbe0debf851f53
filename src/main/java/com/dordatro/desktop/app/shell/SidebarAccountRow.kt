/*
 * Lists the three calls to action the sidebar's account row can show.
 */
package com.dordatro.desktop.app.shell

/** The account call to action at the bottom of the sidebar. */
enum class SidebarAccountRow {
    SIGN_IN,
    START_TRIAL,
    UPGRADE,
}
