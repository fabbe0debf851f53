/*
 * Declares an empty internal object visible only within this module.
 */
package com.dordatro.desktop.ui.components

internal object ElephantMarkResource
