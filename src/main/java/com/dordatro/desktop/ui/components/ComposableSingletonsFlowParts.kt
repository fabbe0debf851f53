package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Wraps the inner content in a full-size box, padded horizontally and aligned to the center start.
internal val flowFieldDecoration: @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box(
        Modifier.fillMaxSize().padding(horizontal = 13.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Drawn as the box's only child, so the content sits vertically centered at the start
        // edge, inset 13 dp on both sides.
        inner()
    }
}
