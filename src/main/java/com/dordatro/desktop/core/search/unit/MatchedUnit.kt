/*
 * Holds an addressable unit together with an integer count of occurrences.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

data class MatchedUnit(
    val unit: AddressableUnit,
    val occurrences: Int,
)
