package com.dordatro.desktop.ui.components

/**
 * The state of a phase in the agent's progress trail. [Done] is completed,
 * [On] is the current phase, [Halt] is a halted phase, and [Todo] is still
 * pending.
 */
 public enum class RailStepState { Done, On, Halt, Todo }
