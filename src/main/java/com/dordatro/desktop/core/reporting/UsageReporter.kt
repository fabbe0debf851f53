package com.dordatro.desktop.core.reporting

/**
 * Reports usage events and labels. Fire-and-forget: there is no result to propagate.
 */
interface UsageReporter {

    /** Records a usage event. */
    fun track(event: UsageEvent)

    /** Records a labelled value, kept separate from an event. */
    fun label(key: ReportContext.Label, value: Any?)

    /** Notes to show the user for this reporter; none by default. */
    val notes: FeedbackNotes get() = FeedbackNotes.None

    companion object {
        /**
         * No-op reporter that records nothing and keeps the default empty notes.
         */
        val None: UsageReporter = object : UsageReporter {
            override fun track(event: UsageEvent) = Unit
            override fun label(key: ReportContext.Label, value: Any?) = Unit
        }
    }
}
