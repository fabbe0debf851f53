package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.PromptSegment

/** Protects one system segment's text, keeping the segment's other fields. */
internal suspend fun AgentEgress.protectSystemSegment(segment: PromptSegment, index: Int): PromptSegment =
    segment.copy(text = protect(segment.text, "system[$index]"))
