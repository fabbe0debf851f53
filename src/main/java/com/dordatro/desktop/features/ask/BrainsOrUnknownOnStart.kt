/*
 * Emits exactly one null into the given collector and returns once that emission completes.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain

import kotlinx.coroutines.flow.FlowCollector

internal class BrainsOrUnknownOnStart {
    suspend fun run(onStart: FlowCollector<List<Brain>?>) {
        onStart.emit(null)
    }
}
