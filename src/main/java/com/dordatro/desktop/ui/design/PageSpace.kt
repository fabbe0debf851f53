package com.dordatro.desktop.ui.design

import androidx.compose.ui.unit.dp

/**
 * Shared page geometry for the rail and the right-pane surfaces.
 * Each value is in dp.
 */
object PageSpace {
    /** Top of the content area — where the topbar begins. */
    val sectionTop = 26.dp

    /** Vertical gap between adjacent content blocks. */
    val itemGap = 10.dp

    /** Topbar breather around the toolbar row. */
    val toolbarGap = 14.dp

    /** Top inset of the topbar's toolbar. */
    val toolbarTop = 28.dp

    /** Fixed width of the topbar's search field. */
    val searchWidth = 270.dp

    /** Space between the pinned-doc chips and the content below them. */
    val pinnedGap = 18.dp

    /** Top breathing room above the first turn in the thread. */
    val threadTop = 30.dp

    /** Vertical gap between adjacent thread turns; more airy than [itemGap]. */
    val turnGap = 28.dp

    /** Gap from the answer card to the rail below it. */
    val railToAnswer = 26.dp

    /** Height of the thread's edge fade. */
    val threadFade = 28.dp

    /** Thread-column bottom inset. */
    val threadBottom = 24.dp

    /** Bottom padding on the composer card. */
    val composerBottom = 18.dp

    /** Horizontal inset of the sidebar content. */
    val sidebarSide = 10.dp

    /** End margin of the sidebar entries. */
    val sidebarEnd = 3.dp

    /** Vertical gap between sidebar entry cards. */
    val sidebarCardGap = 10.dp

    /** Blank space between sidebar groups. */
    val sidebarGroupGap = 20.dp
}
