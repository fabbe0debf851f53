package com.dordatro.desktop.features.settings

/** A model choice awaiting confirmation, with its size in megabytes. */
data class PendingModelChoice(val displayName: String, val megabytes: Long)
