/*
 * The four visual variants a button can be rendered with.
 */
package com.dordatro.desktop.ui.components

enum class ButtonStyle { Primary, Secondary, Quiet, Destructive }
