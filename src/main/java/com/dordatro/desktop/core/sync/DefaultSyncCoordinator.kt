package com.dordatro.desktop.core.sync

/** Renders a [SyncPuller.Outcome] for diagnostics. */
private fun SyncPuller.Outcome.describe(): String = when (this) {
    is SyncPuller.Outcome.Pulled -> "Pulled(applied=${applied} deduped=${deduped} pending=${pending})"
    is SyncPuller.Outcome.Blocked -> "Blocked(serverSeq=${serverSeq} code=${code.name})"
    is SyncPuller.Outcome.Failed -> "Failed(code=${code.name})"
    else -> this::class.simpleName.orEmpty()
}
