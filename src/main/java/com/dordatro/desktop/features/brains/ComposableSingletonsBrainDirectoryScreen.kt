/*
 * Keeps a single reusable composable lambda that renders ElephantMark, and @JvmField exposes it as
 * a plain static field.
 */
package com.dordatro.desktop.features.brains

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.ElephantMark

@Suppress("EnumEntryName", "LocalVariableName", "ktlint:standard:property-naming", "MaxLineLength")
internal object ComposableSingletonsBrainDirectoryScreen {
    @JvmField
    val lambda1947860702: @Composable () -> Unit = { ElephantMark() }
}
