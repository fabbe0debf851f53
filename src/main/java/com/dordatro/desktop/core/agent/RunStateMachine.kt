package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.RunState.*
import java.util.EnumMap

/**
 * The code enforcement of §10.2: every move of a run goes through [transition],
 * which rejects anything off the state table, any move out of a terminal state,
 * and any back edge whose uses are spent.
 */
class RunStateMachine(initial: RunState = RunState.CREATED) {

    /**
     * Every read and write of current, trail and backEdgesTaken holds this lock, so a check and
     * its move happen as one step.
     */
    private val lock = Any()
    private var current: RunState = initial
    private val trail = mutableListOf(initial)
    private val backEdgesTaken = EnumMap<BackEdge, Int>(BackEdge::class.java)

    val state: RunState get() = synchronized(lock) { current }

    /** Every state the run has occupied, first to last. */
    val history: List<RunState> get() = synchronized(lock) { trail.toList() }

    /** Back-edge uses remaining against each individual bound. */
    fun backEdgesRemaining(edge: BackEdge): Int =
        synchronized(lock) { edge.maxUses - (backEdgesTaken[edge] ?: 0) }

    /**
     * Only a check: it spends no back-edge use, and the state can change before a later transition
     * call.
     */
    fun canTransition(to: RunState, backEdge: BackEdge? = null): Boolean =
        synchronized(lock) { violation(current, to, backEdge) == null }

    /**
     * Move the run. Throws [IllegalRunTransition] for anything off the §10.2
     * state table — including any transition out of a terminal state.
     */
    fun transition(to: RunState, backEdge: BackEdge? = null): RunState =
        synchronized(lock) {
            val from = current
            val violation = violation(from, to, backEdge)
            if (violation != null) throw IllegalRunTransition(from, to, violation)
            // Counted only after every check passes, so a rejected move spends no use.
            if (backEdge != null) backEdgesTaken[backEdge] = (backEdgesTaken[backEdge] ?: 0) + 1
            current = to
            trail.add(to)
            to
        }

    /** Null when the move is legal, otherwise why it is not. */
    private fun violation(from: RunState, to: RunState, backEdge: BackEdge?): String? {
        // Checked first, so a terminal run cannot even move to an abort state.
        if (from.isTerminal) return "terminal states never move"
        if (backEdge != null && (backEdge.from != from || backEdge.to != to)) {
            return "$backEdge does not run $from -> $to"
        }
        if (backEdge != null && (backEdgesTaken[backEdge] ?: 0) >= backEdge.maxUses) {
            return "$backEdge already taken"
        }
        when {
            // A matching back edge with uses left, or any abort, is legal from every non-terminal
            // state, outside the FORWARD table.
            backEdge != null -> Unit
            to.isAbort -> Unit
            // getValue cannot miss, because every non-terminal state is a key and terminal states
            // already returned.
            to in FORWARD.getValue(from) -> Unit
            // Reached only for moves not in FORWARD: re-entering MODEL_RUNNING from a back-edge
            // source must name its BackEdge.
            to == MODEL_RUNNING && from in BACK_EDGE_SOURCES ->
                return "returning to $MODEL_RUNNING needs a reason"
            else -> return "not in the §10.2 table"
        }
        return null
    }

    private companion object {
        /** The written §10.2 table. Cancel/fail/limit are handled separately. */
        val FORWARD: Map<RunState, Set<RunState>> = mapOf(
            CREATED to setOf(PREPARING),
            PREPARING to setOf(MODEL_RUNNING, FINALIZING),
            MODEL_RUNNING to setOf(TOOL_RUNNING, FINALIZING),
            TOOL_RUNNING to setOf(MODEL_RUNNING),
            FINALIZING to setOf(VERIFYING, PERSISTING),
            VERIFYING to setOf(FINALIZING),
            PERSISTING to setOf(COMPLETED, NEEDS_INPUT),
        )

        /**
         * Derived from BackEdge, so new edges are covered without editing this set.
         */
        val BACK_EDGE_SOURCES: Set<RunState> = BackEdge.entries.map { it.from }.toSet()
    }
}
