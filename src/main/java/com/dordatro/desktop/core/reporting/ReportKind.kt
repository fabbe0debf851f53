package com.dordatro.desktop.core.reporting

import kotlinx.serialization.Serializable

/**
 * The category of a [Report].
 */
@Serializable
enum class ReportKind {
    /** A routine usage report. */
    USAGE,

    /** An activation-funnel breadcrumb. */
    FLOW,

    /** A non-fatal warning. */
    WARN,

    /** A handled error. */
    ERROR,

    /** A recovered hard crash. */
    CRASH,

    /** A detected freeze of the app. */
    FREEZE,

    /** An aggregate of a noisy period. */
    SUMMARY,
    /**
     * The semicolon closes the constant list so members can follow. USAGE, FLOW and SUMMARY are
     * neither failures nor exempt from the daily cap.
     */
    ;

    /** True for warnings, errors, crashes and freezes. */
    val isFailure: Boolean get() = this == WARN || this == ERROR || this == CRASH || this == FREEZE

    /**
     * True for crash and freeze reports, which are not held to the daily cap.
     */
    val bypassesDailyCap: Boolean get() = this == CRASH || this == FREEZE
}
