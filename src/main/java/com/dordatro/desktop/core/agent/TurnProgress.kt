package com.dordatro.desktop.core.agent

/**
 * Bookkeeping carried from turn to turn about how a run is progressing.
 *
 * [passagesShown] is the number of passages shown so far; [newPassagesLastBatch]
 * is how many of those were new in the most recent batch; [searchTurnsInARow]
 * counts consecutive search turns, against an optional budget of
 * [searchTurnsAllowed].
 */
data class TurnProgress(
    val passagesShown: Int,
    val newPassagesLastBatch: Int,
    val searchTurnsInARow: Int = 0,
    val searchTurnsAllowed: Int? = null,
)
