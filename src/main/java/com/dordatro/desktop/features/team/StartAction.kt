package com.dordatro.desktop.features.team

/** `start` action body. */
internal suspend fun TeamJoinViewModel.startAction() = start()
