package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/** One sync stream. Its stream_id + kind are reported on wire pushes. */
sealed interface SyncStream {
    /**
     * Single stream with no id of its own; its wire stream_id is NIL_UUID.
     */
    data object AccountPrivate : SyncStream
    data class MemberPrivate(val principalId: PrincipalId) : SyncStream
    data class Brain(val brainId: BrainId) : SyncStream
}
