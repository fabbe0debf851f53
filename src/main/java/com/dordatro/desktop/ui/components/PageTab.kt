/*
 * Holds a page tab's text label together with an integer count.
 */
package com.dordatro.desktop.ui.components

data class PageTab(val label: String, val count: Int)
