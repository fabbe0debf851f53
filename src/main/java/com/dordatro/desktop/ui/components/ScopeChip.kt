package com.dordatro.desktop.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One scope chip: a label, an optional icon, and an optional remove action
 * with its [removeLabel].
 */
public data class ScopeChip(
    public val label: String,
    public val removeLabel: String? = null,
    public val onRemove: (() -> Unit)? = null,
    public val icon: ImageVector? = null,
)
