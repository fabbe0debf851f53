package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import com.dordatro.desktop.ui.design.DordatroSpacing

// Drag handler for the SplitPane divider: converts the pixel delta to dp and
// keeps the first pane's width within its bounds.
private fun dragSplitPane(
    density: Density,
    minFirst: Float,
    maxFirst: Float,
    firstWidth: MutableState<Float>,
    delta: Float,
) {
    // Delta arrives in pixels; dividing by pixels-per-dp gives dp, so a 30 px drag at density 1.5
    // moves the divider 20 dp.
    val dp = delta / density.density
    // Clamping each step drops overshoot, so reversing a drag responds at once; minFirst must not
    // exceed maxFirst.
    firstWidth.value = (firstWidth.value + dp).coerceIn(minFirst, maxFirst)
}

// Extra content shown under a ChoiceCard while it is visible.
@Composable
private fun ChoiceCardContent(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        content()
    }
}
