/*
 * Holds a row-scoped composable lambda that emits nothing when invoked.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val pageFrameLambda: @Composable RowScope.() -> Unit = {}
