package com.dordatro.desktop.ui.components

/**
 * Lifecycle status of the agent rail.
 */
  public enum class RailStatus {
    /**
     * Declaration order fixes each entry's ordinal and the order of entries().
     */
    Running,
    Done,
    Stopped,
    Failed,
}
