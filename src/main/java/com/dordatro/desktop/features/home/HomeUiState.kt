/*
 * Home's screen state: recent brains, totals and brains with unreadable documents; documentTotal
 * defaults to null, the other counts to zero.
 */
package com.dordatro.desktop.features.home

import com.dordatro.desktop.ui.components.ContentState

data class HomeUiState(
    val workspaceName: String = "",
    val continueWorking: List<HomeBrainCard> = emptyList(),
    val brainTotal: Int = 0,
    val documentTotal: Int? = null,
    val unreadableTotal: Int = 0,
    val needsAttention: List<HomeAttention> = emptyList(),
    val content: ContentState = ContentState.Unknown,
)
