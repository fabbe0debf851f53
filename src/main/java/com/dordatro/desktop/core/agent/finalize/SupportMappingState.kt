package com.dordatro.desktop.core.agent.finalize

/**
 * Holds the pending support-map proposal, if any.
 */
class SupportMappingState {
    /**
     * Null when no support-map proposal is awaiting a reply.
     */
    var pending: PendingSupportMap? = null
}
