/*
 * Splits one verification pass into batches that each stay within the verifier limits in
 * RunProfileConfig. items builds the list, and plan checks the overall counts, then uses a
 * union-find over shared relation keys so that related items always land in the same batch. Groups
 * are packed greedily in order of their first item. Any breach of a limit returns Rejected instead
 * of a partial plan.
 */
package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ledger.Obligation
import com.dordatro.desktop.core.agent.ledger.ObligationKind
import com.dordatro.desktop.core.settings.RunProfileConfig

class VerificationPartitioner(private val limits: RunProfileConfig) {
    fun plan(
        finish: ValidatedFinish,
        items: List<VerificationItem>,
        sharedBytes: Int,
        cost: (VerificationItem) -> ItemCost,
    ): PartitionResult {
        // The sentinel is left out of the count limits below, but it forms its own group and so
        // still uses one item slot in its batch.
        require(items.count { it is VerificationItem.Sentinel } == 1) { "exactly one request sentinel per pass" }
        val obligations = items.count { it is VerificationItem.Agenda }
        if (finish.units.size > limits.maxAnswerUnits ||
            obligations > limits.maxVerificationObligations ||
            items.count { it !is VerificationItem.Sentinel } > limits.maxVerificationItems) return PartitionResult.Rejected(PartitionRejection.TOO_MANY_ITEMS)
        val groups = groups(finish, items)
        val built = mutableListOf<List<VerificationItem>>()
        var current = mutableListOf<VerificationItem>()
        // Related groups are never split; they are packed greedily into batches.
        for (group in groups) {
            if (!fits(group, sharedBytes, cost)) {
                return PartitionResult.Rejected(PartitionRejection.GROUP_TOO_LARGE, measure(group, sharedBytes, cost))
            }
            // Groups are never split, so a batch is closed only before a group is added. Example:
            // with groups of 3, 2 and 4 items and a per-batch limit of 5, the first two groups
            // form b1 and the third starts b2.
            if (current.isNotEmpty() && !fits(current + group, sharedBytes, cost)) { built += current; current = mutableListOf() }
            current += group
        }
        if (current.isNotEmpty()) built += current
        if (built.size > limits.maxVerificationBatches) return PartitionResult.Rejected(PartitionRejection.TOO_MANY_BATCHES)
        return PartitionResult.Planned(VerificationPlan(items, built.mapIndexed { i, b -> VerificationBatch("b${i + 1}", b) }))
    }

    /**
     * Answer units come first, so they get the lowest indices and their groups are packed first. A
     * unit with no entry in claimByUnit gets a null claim and so no claim key.
     */
    fun items(finish: ValidatedFinish, obligations: List<Obligation>, sentinel: RequestSentinel): List<VerificationItem> =
        finish.units.map { VerificationItem.Answer(it, finish.claimMap.claimByUnit[it.id]) } + obligations.map { VerificationItem.Agenda(it) } + VerificationItem.Sentinel(sentinel)

    private fun fits(batch: List<VerificationItem>, shared: Int, cost: (VerificationItem) -> ItemCost): Boolean {
        if (batch.size > limits.maxVerificationItemsPerBatch) return false
        val costs = batch.map(cost)
        // The sums use Long so that adding many Int sizes cannot overflow before the comparison.
        val bytes = shared.toLong() + costs.sumOf { it.detailBytes.toLong() }
        // Excerpts shared between items are counted once per key.
        val excerpts = costs.flatMap { it.excerptBytes.entries }.associate { it.key to it.value }.values.sumOf { it.toLong() }
        // When several items report the same excerpt key, associate keeps the later item's size.
        return bytes <= limits.maxVerifierInputBytes && excerpts <= limits.maxVerifierExcerptBytes
    }

    private fun measure(group: List<VerificationItem>, shared: Int, cost: (VerificationItem) -> ItemCost): String {
        val costs = group.map(cost)
        val bytes = shared.toLong() + costs.sumOf { it.detailBytes.toLong() }
        val excerpts = costs.flatMap { it.excerptBytes.entries }.associate { it.key to it.value }.values.sumOf { it.toLong() }
        // This string goes into the GROUP_TOO_LARGE rejection, with each figure shown next to its
        // limit.
        return "items=${group.size}/${limits.maxVerificationItemsPerBatch},bytes=$bytes/${limits.maxVerifierInputBytes},excerpts=$excerpts/${limits.maxVerifierExcerptBytes}"
    }

    // Union-find over items sharing a relation key; groups are ordered by their lowest index.
    private fun groups(finish: ValidatedFinish, items: List<VerificationItem>): List<List<VerificationItem>> {
        val parent = IntArray(items.size) { it }
        // This is path halving: each step points a node at its grandparent.
        fun find(i: Int): Int { var x = i; while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x] }; return x }
        val seen = mutableMapOf<String, Int>()
        // putIfAbsent returns the earlier index that holds the same key. The two sets are then
        // joined with the smaller root on top, so every root is the lowest index in its set. All
        // CONFLICT obligations share one key. A table cell whose start lies in no header or row
        // cell gets row -1, so those cells share one key per table.
        items.forEachIndexed { i, item -> relationKeys(finish, item).forEach { k -> seen.putIfAbsent(k, i)?.let { j -> val a = find(i); val b = find(j); if (a != b) parent[maxOf(a, b)] = minOf(a, b) } } }
        // groupBy keeps index order within each group, and sorting by root orders the groups by
        // their lowest index.
        return items.indices.groupBy(::find).toSortedMap().values.map { it.map { index -> items[index] } }
    }

    // Keys that tie items together: same claim, same table row, same matrix subject, or any conflict.
    private fun relationKeys(finish: ValidatedFinish, item: VerificationItem) = when (item) {
        is VerificationItem.Answer -> listOfNotNull(item.claimId?.let { "claim:$it" }, (item.unit as? AnswerUnit.Text)?.takeIf { it.kind == AnswerUnitKind.TABLE_CELL }?.let { unit ->
            finish.answer.blocks.firstOrNull { it is MdBlock.Table && it.range.covers(unit.range) }?.let { block ->
                val table = block as MdBlock.Table
                "table:${table.range.start}:row:${if (table.header.any { it.content.start <= unit.range.start && unit.range.start <= it.content.end }) "h" else table.rows.indexOfFirst { r -> r.any { it.content.start <= unit.range.start && unit.range.start <= it.content.end } }}"
            }
        })
        is VerificationItem.Agenda -> when (item.obligation.kind) { ObligationKind.MATRIX_CELL -> listOf("matrix:${item.obligation.subject}"); ObligationKind.CONFLICT -> listOf("conflict"); else -> emptyList() }
        is VerificationItem.Sentinel -> emptyList()
    }
}
