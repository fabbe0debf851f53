package com.dordatro.desktop.features.ask

import kotlinx.coroutines.flow.FlowCollector

/** Falls back to hiding inline citations when the upstream flow fails. */
internal suspend fun FlowCollector<Boolean>.showInlineCitationsCatch(cause: Throwable) = emit(false)
