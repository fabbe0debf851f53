package com.dordatro.desktop.core.agent.finalize

/** The draft's declared answer completeness. */
enum class CoverageStatementState(val wire: String) {
    /**
     * wire holds each state's lowercase string form.
     */
    COMPLETE("complete"),
    PARTIAL("partial"),
}
