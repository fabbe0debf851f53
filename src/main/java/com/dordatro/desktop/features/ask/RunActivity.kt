package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import java.time.Instant

/**
 * Live activity model for a single run.
 */
data class RunActivity(
    val turnId: ChatTurnId?,
    val threadId: ChatThreadId?,
    val startedAt: Instant? = null,
    val endedAt: Instant? = null,
    val doubleCheck: Boolean = false,
    val profile: String? = null,
    val phase: ActivityPhase = ActivityPhase.WORKING,
    val step: ProgressStep? = null,
    val reached: Set<ProgressStep> = emptySet(),
    /** Files read so far; [moreFiles] counts the ones beyond these. */
    val files: List<FileActivity> = emptyList(),
    val moreFiles: Int = 0,
    val calls: List<CallToken> = emptyList(),
    val sourceCount: Int? = null,
    val coveragePercent: Int? = null,
    val sourcesNoLongerReadable: Int? = null,
) {
    /** True when any call has a positive ordinal. */
    val usedTools: Boolean get() = calls.any { it.ordinal > 0 }
    /**
     * Only these three phases count as in progress; every other phase reads as not running.
     */
    val running: Boolean
        get() = phase == ActivityPhase.WORKING ||
            phase == ActivityPhase.VERIFYING ||
            phase == ActivityPhase.WRITING

    companion object {
        const val MAX_FILES = 12
        const val MAX_CALLS = 40
    }
}
