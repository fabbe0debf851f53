/*
 * Passes the text straight to AppText with no role or tone, so that component's defaults apply.
 */
package com.dordatro.desktop.features.team

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.AppText

/** A plain paragraph of explanatory copy inside a form group. */
@Composable
internal fun NativeProjection(text: String) {
    AppText(text = text)
}
