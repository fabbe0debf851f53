/*
 * Defines three states whose ordinals follow declaration order, Unknown being zero.
 */
package com.dordatro.desktop.ui.components

enum class ContentState { Unknown, Empty, Loaded }
