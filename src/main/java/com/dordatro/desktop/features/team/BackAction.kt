package com.dordatro.desktop.features.team

/** `back` action body. */
internal suspend fun TeamJoinViewModel.backAction() = back()
