package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.ChatTurnId

/** The option (by index) the user picked for a turn's multiple-choice question. */
data class ChoiceSelection(val turnId: ChatTurnId, val index: Int)
