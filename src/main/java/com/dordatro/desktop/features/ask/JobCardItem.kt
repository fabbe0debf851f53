package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.reporting.UsageEvent

/** One job card. */
data class JobCardItem(
    val job: UsageEvent.Job,
    val title: String,
    val description: String,
)
