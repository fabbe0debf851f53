package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatTurnId

/** Data class for the "grow prompt" of a brain and a chat turn. */
data class GrowPromptUi(
    val brainId: BrainId,
    val turnId: ChatTurnId,
)
