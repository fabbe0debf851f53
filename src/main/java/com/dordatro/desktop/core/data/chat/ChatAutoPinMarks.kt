package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * Marks of which Brains the chat auto-pin has already claimed.
 */
interface ChatAutoPinMarks {
    /** Claims the auto-pin mark for [brainId]; returns whether the claim succeeded. */
    suspend fun claim(brainId: BrainId): Boolean
}
