package com.dordatro.desktop

import androidx.compose.runtime.Composable

/**
 * Holder for the empty composable lambda used in Main.kt.
 */
object MainSingletons {
    /**
     * One shared instance, so every caller reuses the same empty lambda.
     */
    val emptyContent: @Composable () -> Unit = {}
}
