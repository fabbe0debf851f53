package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.design.DordatroIcon

@Composable
fun MoreMenuButton(label: String, items: List<MenuItem>, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Open state is remembered per composition, so the menu starts closed and resets when this
    // button leaves composition.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // Clicking only opens; closing happens through onDismiss.
        AppIconButton(DordatroIcon.More, label, { expanded.value = true }, compact = compact)
        AppMenu(expanded = expanded.value, onDismiss = { expanded.value = false }, items = items)
    }
}

@Composable
fun AppMenu(expanded: Boolean, onDismiss: () -> Unit, items: List<MenuItem>, footer: List<MenuItem>? = emptyList()) {
    // MenuPopup is composed only while expanded.
    if (expanded) {
        MenuPopup(null, onDismiss, items, footer)
    }
}
