package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes

// A row button that opens a menu of items.
@Composable
fun RowMenuButton(
    label: String,
    revealed: Boolean,
    items: () -> List<MenuItem>,
    modifier: Modifier = Modifier,
) {
    // Open state is kept here so the button and its menu stay composed while open, even if
    // revealed turns false.
    var expanded by remember { mutableStateOf(false) }
    // While hidden, a spacer as tall as the button keeps its place in the layout,
    // so revealing the button doesn't shift the row.
    if (!revealed && !expanded) {
        Spacer(Modifier.size(DordatroSizes.controlHeight))
    } else {
        Box(modifier) {
            AppIconButton(DordatroIcon.More, label, { expanded = true })
            // Items are built only while the button is shown, not behind the spacer.
            AppMenu(expanded, { expanded = false }, items())
        }
    }
}
