package com.dordatro.desktop

import androidx.compose.runtime.Composable

/**
 * Holder for the empty composable lambda used in Main.kt.
 */
object ComposableSingletonsMainKt {
    /**
     * One shared instance, so every caller reuses the same empty lambda.
     */
    val `lambda806292400`: @Composable () -> Unit = {}
}
