package com.dordatro.desktop.features.team

/** `signIn` action body. */
internal suspend fun TeamJoinViewModel.signInAction() = signIn()
