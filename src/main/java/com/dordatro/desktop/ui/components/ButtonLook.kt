package com.dordatro.desktop.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color

/** Resolved M3 button look of a [ButtonStyle] for one enabled state. */
private class ButtonLook(val container: Color, val content: Color, val border: BorderStroke?)
