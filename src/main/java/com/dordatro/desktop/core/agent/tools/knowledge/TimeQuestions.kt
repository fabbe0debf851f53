package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.data.document.DocumentDateRepository
import com.dordatro.desktop.core.search.time.TemporalContext

/**
 * Inputs for answering time questions: the source of the current temporal context, the
 * stored document dates, and the boost factor.
 */
class TimeQuestions(
    val now: () -> TemporalContext,
    val dates: DocumentDateRepository,
    val boost: Double,
)
