/*
 * Pairs a status text with its display kind and a retry flag that defaults to false.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.ui.components.StatusKind

data class OwnKeyStatus(
    val text: String,
    val kind: StatusKind,
    val retry: Boolean = false,
)
