package com.dordatro.desktop.core.chat

import kotlinx.coroutines.Job

/**
 * Result of trying to start a run. [Started] carries the newly launched run's [job];
 * [Refused] carries the [active] run that prevented the start.
 */
sealed interface RunStart {
    data class Started(val job: Job) : RunStart
    /**
     * Carries the blocking run itself; no job exists for the refused attempt.
     */
    data class Refused(val active: ActiveRun) : RunStart
}
