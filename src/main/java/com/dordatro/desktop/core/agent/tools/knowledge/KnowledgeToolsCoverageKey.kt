/*
 * Exposes a fixed list of addressable units as a suspend supplier that returns that same list.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

internal class KnowledgeToolsCoverageKey(
    private val units: List<AddressableUnit>,
) : suspend () -> List<AddressableUnit> {
    override suspend fun invoke(): List<AddressableUnit> = units
}
