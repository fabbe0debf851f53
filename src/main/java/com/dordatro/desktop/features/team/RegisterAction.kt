package com.dordatro.desktop.features.team

/** `register` action body. */
internal suspend fun TeamJoinViewModel.registerAction() = register()
