/*
 * States a job passes through: waiting, running, then a finished or failed outcome.
 */
package com.dordatro.desktop.core.knowledge.jobs

enum class ProcessingJobStatus {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
}
