/*
 * Keeps one shared composable lambda that draws ElephantMark.
 */
package com.dordatro.desktop.features.home

import androidx.compose.runtime.Composable

import com.dordatro.desktop.ui.components.ElephantMark

private val elephantMarkLambda: @Composable () -> Unit = { ElephantMark() }
