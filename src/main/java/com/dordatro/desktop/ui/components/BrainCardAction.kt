package com.dordatro.desktop.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One action of a Brain card. */
data class BrainCardAction(
  val label: String,
  val icon: ImageVector,
  val primary: Boolean,
  val onClick: () -> Unit,
)
