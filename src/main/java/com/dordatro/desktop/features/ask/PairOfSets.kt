/*
 * Joins two turn-id sets into a Pair, partial first, as WithPartialAndUnchecked destructures it.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.ChatTurnId

private object PairOfSets {
    operator fun invoke(partial: Set<ChatTurnId>, unchecked: Set<ChatTurnId>): Pair<Set<ChatTurnId>, Set<ChatTurnId>> =
        partial to unchecked
}
