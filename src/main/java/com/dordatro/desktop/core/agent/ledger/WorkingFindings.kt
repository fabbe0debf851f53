package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.BudgetCheck

/**
 * The working notes of a run: validated topic-keyed upserts plus removals,
 * under a count cap and a UTF-8 byte cap whose delta is charged to the
 * run's state meter. A batch is applied atomically.
 */
class WorkingFindings(
    private val ids: RunIds,
    private val maxFindings: Int,
    private val maxBytes: Int,
    private val meter: ByteMeter,
    private val labelExists: (String) -> Boolean,
    private val unitExists: (String) -> Boolean,
) {
    private val findings = linkedMapOf<String, Finding>()

    @get:Synchronized
    val all: List<Finding>
        get() = findings.values.toList()

    @get:Synchronized
    val bytes: Int
        get() = findings.values.sumOf(Finding::bytes)

    /**
     * Validates and applies one finding update atomically. Removals apply
     * before upserts within the batch; a removal for an unknown topic is
     * ignored.
     */
    @Synchronized
    fun apply(inputs: List<FindingInput>, removeTopics: List<String> = emptyList()): FindingsUpdate {
        // Both reference checks run before anything is copied or changed, so a batch with one
        // unknown label or unit leaves the store as it was and reports only the first offender.
        val unknownLabel = inputs.flatMap(FindingInput::labels).firstOrNull { !labelExists(it) }
        if (unknownLabel != null) return FindingsUpdate.Rejected(FindingsRejection.UNKNOWN_LABEL, unknownLabel)
        val unknownUnit = inputs.flatMap(FindingInput::units).firstOrNull { !unitExists(it) }
        if (unknownUnit != null) return FindingsUpdate.Rejected(FindingsRejection.UNKNOWN_UNIT, unknownUnit)

        // The batch is built on a copy and committed only after every check passes, which keeps a
        // rejected batch from leaving a partial update.
        val next = LinkedHashMap(findings)
        var removed = 0
        for (topic in removeTopics) {
            if (next.remove(topic) != null) removed++
        }
        var replaced = 0
        for (input in inputs.distinctBy(FindingInput::topic)) {
            // Removing before reinserting moves an updated topic to the end of the order while
            // keeping its id. A topic listed more than once is applied from its first entry only.
            val previous = next.remove(input.topic)
            if (previous != null) replaced++
            next[input.topic] = Finding(
                id = previous?.id ?: ids.next(RunIds.Kind.FINDING),
                topic = input.topic,
                conclusion = input.conclusion,
                labels = input.labels.distinct(),
                units = input.units.distinct(),
            )
        }
        // Caps are checked after removals, so a batch that removes and adds at the cap can still
        // pass.
        if (next.size > maxFindings) return FindingsUpdate.Rejected(FindingsRejection.TOO_MANY_FINDINGS)
        val nextBytes = next.values.sumOf(Finding::bytes)
        if (nextBytes > maxBytes) return FindingsUpdate.Rejected(FindingsRejection.FINDINGS_BYTES)
        // Only the change is charged: 300 bytes now and 500 next charges 200, while shrinking
        // charges a negative amount.
        if (meter.charge((nextBytes - bytes).toLong()) is BudgetCheck.Exceeded) {
            return FindingsUpdate.Rejected(FindingsRejection.RUN_STATE_LIMIT)
        }

        findings.clear()
        findings.putAll(next)
        return FindingsUpdate.Accepted(inputs.distinctBy(FindingInput::topic).size - replaced, replaced, removed)
    }

    /**
     * The compact rendering of the whole store, one line per finding, or
     * null when empty.
     */
    @Synchronized
    fun compactRendering(): String? =
        if (findings.isEmpty()) null else findings.values.joinToString("\n") { it.compactLine() }
}
