/*
 * Defines seven tones; ordinals follow declaration order, Primary being zero.
 */
package com.dordatro.desktop.ui.components

enum class ContentTone { Primary, Secondary, Ink, OnInk, Error, Warn, Ok }
