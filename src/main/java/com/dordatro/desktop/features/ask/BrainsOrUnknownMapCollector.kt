/*
 * Forwards each brain list unchanged to a downstream collector whose element type also admits
 * null, so only the type widens.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain

import kotlinx.coroutines.flow.FlowCollector

internal class BrainsOrUnknownMapCollector(
    private val downstream: FlowCollector<List<Brain>?>,
) : FlowCollector<List<Brain>> {
    override suspend fun emit(value: List<Brain>) {
        downstream.emit(value)
    }
}
