/*
 * Pairs an index with a count, and neither value is range-checked.
 */
package com.dordatro.desktop.ui.components

internal class Series(val index: Int, val count: Int)
