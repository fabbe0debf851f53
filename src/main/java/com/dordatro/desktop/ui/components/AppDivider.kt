package com.dordatro.desktop.ui.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.design.DordatroTheme

/** The app's rule: one look everywhere, in the theme's hairline color. */
@Composable
fun AppDivider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier, color = DordatroTheme.colors.hairline)
