/*
 * Holds one shared composable lambda that draws ElephantMark, so the same instance is reused
 * rather than recreated.
 */
package com.dordatro.desktop.features.brains

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.ElephantMark

@Suppress("EnumEntryName", "LocalVariableName", "ktlint:standard:property-naming", "MaxLineLength")
internal object ComposableSingletonsBrainDetailScreen {
    @JvmField
    val lambda1100340654: @Composable () -> Unit = { ElephantMark() }
}
