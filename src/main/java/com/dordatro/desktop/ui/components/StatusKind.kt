package com.dordatro.desktop.ui.components

/**
 * Kind of status: in progress, success, warning, error, and neutral info.
 */
public enum class StatusKind {
    Progress,
    Ok,
    Warn,
    Error,
    /**
     * Neutral kind for messages that report neither progress nor an outcome.
     */
    Info,
}
