package com.dordatro.desktop.features.team

/** Binds [row] to [block] as a suspend action to run later. */
internal fun withBrain(
    row: TeamBrainRowUi,
    block: suspend (TeamBrainRowUi) -> Unit,
): suspend () -> Unit = {
    block(row)
}
