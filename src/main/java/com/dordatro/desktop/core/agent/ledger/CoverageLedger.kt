/*
 * Tracks, per denominator key, how strongly each of a fixed sorted set of sequence numbers has
 * been observed. create registers the sequences once, after checking the unit budget and charging
 * the byte meter; record then upgrades states found by binary search, and state, snapshot and gaps
 * read them back. Every public method and the keys getter lock the ledger, and calls for a
 * never-created key return 0, null or an empty list.
 */
package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.agent.AgentLimitException
import com.dordatro.desktop.core.agent.RunBound

/**
 * Compact per-denominator coverage state: a strictly increasing sequence array plus a 3-bit state per
 * entry.
 */
class CoverageLedger(
    private val maxUnits: Int,
    private val meter: ByteMeter,
) {
    private class Denominator(val sequences: IntArray) {
        /**
         * Packs three bits per entry into 64-bit words, so 22 entries need 66 bits and thus two
         * longs; every entry starts at code 0, NOT_VISITED.
         */
        val states = LongArray((sequences.size * BITS_PER_STATE + 63) / 64)

        /**
         * Builds the code bit by bit because an entry can straddle words: entry 21 occupies bits
         * 63, 64 and 65, split across words 0 and 1.
         */
        operator fun get(index: Int): Int {
            var code = 0
            for (b in 0 until BITS_PER_STATE) {
                val bit = index * BITS_PER_STATE + b
                if (states[bit / 64].ushr(bit % 64) and 1L == 1L) code = code or (1 shl b)
            }
            return code
        }

        operator fun set(index: Int, code: Int) {
            for (b in 0 until BITS_PER_STATE) {
                val bit = index * BITS_PER_STATE + b
                val word = bit / 64
                val mask = 1L shl (bit % 64)
                states[word] = if ((code shr b) and 1 == 1) states[word] or mask else states[word] and mask.inv()
            }
        }
    }

    private val denominators = mutableMapOf<DenominatorKey, Denominator>()

    var units: Long = 0L
        private set

    val keys: List<DenominatorKey>
        @Synchronized get() = denominators.keys.toList()

    /**
     * Creates a denominator from `sequences`, which MUST be strictly increasing. Creating an existing
     * key is ignored; exceeding the run unit budget throws [AgentLimitException].
     */
    @Synchronized
    fun create(key: DenominatorKey, count: Int, sequences: Sequence<Int>) {
        // Re-creating a key is a no-op even when count or sequences differ, so the first
        // definition stays.
        if (key in denominators) return
        require(count >= 0) { "a denominator cannot be negative" }
        if (units + count > maxUnits) throw AgentLimitException(AgentErrorCode.AGENT_RUN_STATE_LIMIT, RunBound.RUN_STATE_BYTES)
        meter.charge(bytesFor(count)).orThrow()
        val array = IntArray(count)
        var n = 0
        for (sequence in sequences) {
            require(n < count) { "more sequences than the declared denominator" }
            // Strict ordering is what lets record, state and gaps use binarySearch on this array.
            require(n == 0 || sequence > array[n - 1]) { "denominator sequences must be strictly increasing" }
            array[n] = sequence
            n++
        }
        require(n == count) { "fewer sequences ($n) than the declared denominator ($count)" }
        denominators[key] = Denominator(array)
        units += count
    }

    /** Advances coverage for any [sequences] belonging to the denominator using monotonic upgrade rules. */
    @Synchronized
    fun record(key: DenominatorKey, sequences: Iterable<Int>, state: CoverageState): Int {
        val denominator = denominators[key] ?: return 0
        var changed = 0
        for (sequence in sequences) {
            val index = denominator.sequences.binarySearch(sequence)
            if (index < 0) continue
            val current = denominator[index]
            // changed counts only real transitions, so recording the same state twice returns 0
            // the second time.
            if (advances(current, state)) {
                denominator[index] = state.code
                changed++
            }
        }
        return changed
    }

    @Synchronized
    fun state(key: DenominatorKey, sequence: Int): CoverageState? {
        val denominator = denominators[key] ?: return null
        val index = denominator.sequences.binarySearch(sequence)
        return if (index < 0) null else CODES[denominator[index]]
    }

    @Synchronized
    fun snapshot(key: DenominatorKey): CoverageSnapshot? {
        val denominator = denominators[key] ?: return null
        val counts = IntArray(CODES.size)
        for (i in denominator.sequences.indices) counts[denominator[i]]++
        return CoverageSnapshot(
            key = key,
            total = denominator.sequences.size,
            notVisited = counts[CoverageState.NOT_VISITED.code],
            structureOnly = counts[CoverageState.STRUCTURE_ONLY.code],
            extractivePreview = counts[CoverageState.EXTRACTIVE_PREVIEW.code],
            rawObserved = counts[CoverageState.RAW_OBSERVED.code],
            unreadable = counts[CoverageState.UNREADABLE.code],
        )
    }

    /** Returns bounded contiguous ranges that are not finally observed or unreadable. */
    @Synchronized
    fun gaps(key: DenominatorKey, limit: Int): List<SequenceRange> {
        val denominator = denominators[key] ?: return emptyList()
        val out = ArrayList<SequenceRange>()
        var i = 0
        while (i < denominator.sequences.size && out.size < limit) {
            val code = denominator[i]
            if (code == CoverageState.RAW_OBSERVED.code || code == CoverageState.UNREADABLE.code) {
                i++
                continue
            }
            var j = i
            // Extends the run only while the next entry has the same code, so any change of state
            // starts a new range. Bounds are sequence values, not indices: sequences 10, 15, 20
            // with codes 0, 0, 3 give one range 10..15 NOT_VISITED, and 20 is skipped.
            while (j + 1 < denominator.sequences.size && denominator[j + 1] == code) j++
            out += SequenceRange(denominator.sequences[i], denominator.sequences[j], CODES[code])
            i = j + 1
        }
        return out
    }

    /**
     * UNREADABLE is final and replaces any state except RAW_OBSERVED; other targets need a
     * strictly higher code, so from EXTRACTIVE_PREVIEW (2) a STRUCTURE_ONLY target (1) is refused
     * and RAW_OBSERVED (3) is accepted.
     */
    private fun advances(current: Int, target: CoverageState): Boolean = when {
        current == CoverageState.UNREADABLE.code -> false
        target == CoverageState.UNREADABLE -> current != CoverageState.RAW_OBSERVED.code
        else -> target.code > current
    }

    companion object {
        /**
         * Estimates four bytes per sequence, eight per state word and a fixed overhead: 22
         * sequences give 88 + 16 + 128 = 232.
         */
        fun bytesFor(count: Int): Long {
            val words = ((count.toLong() * BITS_PER_STATE) + 63L) / 64L
            return count * 4L + words * 8L + DENOMINATOR_OVERHEAD_BYTES
        }

        private const val BITS_PER_STATE = 3
        private const val DENOMINATOR_OVERHEAD_BYTES = 128L
        /**
         * Indexed by stored code, so CODES[c] turns a packed code back into its enum entry.
         */
        private val CODES = CoverageState.entries.sortedBy { it.code }.toTypedArray()
    }
}
