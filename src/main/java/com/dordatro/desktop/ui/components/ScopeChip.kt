package com.dordatro.desktop.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One scope chip: a label, an optional icon, and an optional remove action
 * with its [description], the remove action's label.
 */
public data class ScopeChip(
    public val label: String,
    public val description: String? = null,
    public val onRemove: (() -> Unit)? = null,
    public val icon: ImageVector? = null,
)
