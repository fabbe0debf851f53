/*
 * Supplies a lazy-list item lambda that renders only empty vertical space, its height taken from
 * FILTERED_TOP.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val hiddenPartsLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(FILTERED_TOP))
}
