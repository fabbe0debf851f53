/*
 * Wraps the Material 3 Switch, passing the checked state, callback and enabled flag straight
 * through so callers keep ownership of the toggle state.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Labeled toggle with hand-pointer affordance. */
@Composable
fun AppSwitch(
  label: String,
  checked: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // The label is never drawn on screen; it reaches the switch only as its semantics content
  // description.
  Switch(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier =
      modifier
        .handCursor(enabled)
        .semantics { contentDescription = label },
    enabled = enabled,
  )
}
