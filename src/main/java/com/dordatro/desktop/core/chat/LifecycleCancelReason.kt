package com.dordatro.desktop.core.chat

/**
 * Reasons a lifecycle transition cancels runs.
 */
enum class LifecycleCancelReason {
    /**
     * Each constant names the transition passed to RunLifecycle.beforeTransition.
     */
    WORKSPACE_SWITCH,
    SIGN_OUT,
    THREAD_DELETED,
    POLICY_CHANGED,
    SHUTDOWN,
    BRAIN_ACCESS_REVOKED,
}
