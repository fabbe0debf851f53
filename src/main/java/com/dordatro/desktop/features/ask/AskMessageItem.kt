/*
 * Holds one chat message as the ask screen shows it, linked to its turn and role, with its text
 * and citations.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatTurnId

/**
 * Only id, turnId, role, content and citations must be given. The lists default to empty, the
 * optional details to null and the three flags to false, so a plain message needs none of them.
 */
data class AskMessageItem(
    val id: ChatMessageId,
    val turnId: ChatTurnId,
    val role: ChatRole,
    val content: String,
    val citations: List<MessageCitation>,
    val choices: List<ClarificationChoice> = emptyList(),
    val passages: List<CitationPassage> = emptyList(),
    val hidden: HiddenDetails? = null,
    val partial: Boolean = false,
    val notChecked: Boolean = false,
    val checkFailed: Boolean = false,
    val presentation: AnswerPresentation? = null,
    val feedback: AnswerFeedback? = null,
    val timing: AnswerTimingUi? = null,
)
