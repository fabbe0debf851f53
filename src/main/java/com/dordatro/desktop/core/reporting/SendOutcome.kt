package com.dordatro.desktop.core.reporting

/** What became of one batch handed to a [ReportTransport]. */
enum class SendOutcome {
    /** Delivered; the reports leave the queue. */
    SENT,

    /** Refused for good; sending the same reports again would be refused again, so they leave the queue. */
    REJECTED,

    /** Not delivered this time (offline, server error); the reports stay queued for the next pass. */
    RETRY,
}
