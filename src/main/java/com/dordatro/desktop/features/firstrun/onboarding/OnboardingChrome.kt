package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Row content slot that draws nothing, for callers that need a RowScope body.
 */
internal val chromeRowLambda: @Composable RowScope.() -> Unit = {}
