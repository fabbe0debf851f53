package com.dordatro.desktop.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import com.dordatro.desktop.ui.design.DordatroColors
import com.dordatro.desktop.ui.design.LocalDordatroColors

/** The theme's colours as the brain pages read them: the same local as `DordatroTheme.colors`. */
val LocalDynamicTheme: ProvidableCompositionLocal<DordatroColors> get() = LocalDordatroColors
