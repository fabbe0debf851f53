package com.dordatro.desktop.features.team

/** `refresh` action body. */
internal suspend fun TeamJoinViewModel.refreshAction() = refresh()
