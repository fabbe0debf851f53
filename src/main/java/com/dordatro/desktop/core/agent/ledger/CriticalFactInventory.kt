package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.BudgetCheck

/**
 * The sequence-ordered candidate index for critical evidence, bounded by an independent
 * candidate budget. Once the budget or the byte meter is exhausted the inventory is saturated
 * and stops recording further candidates.
 */
class CriticalFactInventory(
    private val ids: RunIds,
    private val maxCandidates: Int,
    private val meter: ByteMeter,
) {
    // Packed parallel arrays rather than per-candidate objects. Growth doubles the capacity
    // up to the candidate budget and is always metered first.
    private class Bucket {
        var sequences = IntArray(INITIAL_CAPACITY)
        var masks = ShortArray(INITIAL_CAPACITY)
        var size = 0
    }

    private val buckets = LinkedHashMap<DenominatorKey, Bucket>()
    private val handles = HashMap<Pair<DenominatorKey, Int>, String>()
    private val byHandle = HashMap<String, Pair<DenominatorKey, Int>>()
    private var totalCandidates = 0

    val size: Int
        get() = totalCandidates
    var saturated: Boolean = false
        private set

    /** Classifies a read passage; passages with any critical feature become ledger rows. */
    @Synchronized
    fun scan(key: DenominatorKey, sequence: Int, text: String): Int {
        val mask = CriticalFeature.scan(text)
        // A mask of zero is never recorded, and once saturated the passage is still classified for
        // the caller but not stored.
        if (mask == 0 || saturated) return mask
        // Checked before any bucket exists, so a full budget never charges the meter for a new
        // region.
        if (totalCandidates >= maxCandidates) {
            saturated = true
            return mask
        }
        val bucket = buckets.getOrPut(key) {
            // a new region row and its initial arrays: metered once, up front
            if (meter.charge(BUCKET_BYTES + INITIAL_CAPACITY * ENTRY_BYTES) is BudgetCheck.Exceeded) {
                saturated = true
                return mask
            }
            Bucket()
        }
        if (bucket.size == bucket.sequences.size && !grow(bucket)) {
            saturated = true
            return mask
        }
        bucket.sequences[bucket.size] = sequence
        // Masks use bits 0 to 9, at most 1023, so they fit in a Short.
        bucket.masks[bucket.size] = mask.toShort()
        bucket.size++
        totalCandidates++
        return mask
    }

    @Synchronized
    fun candidates(key: DenominatorKey): List<CriticalCandidate> {
        val bucket = buckets[key] ?: return emptyList()
        return (0 until bucket.size).map { CriticalCandidate(bucket.sequences[it], CriticalFeature.of(bucket.masks[it].toInt())) }
    }

    @Synchronized
    fun count(key: DenominatorKey): Int = buckets[key]?.size ?: 0

    /** The candidate handle is the opaque id issued once per key and sequence. */
    @Synchronized
    fun handle(key: DenominatorKey, sequence: Int): String = handles.getOrPut(key to sequence) {
        // The reverse map is filled only here, so each issued handle resolves to exactly one key
        // and sequence.
        ids.next(RunIds.Kind.CRITICAL_CANDIDATE).also { byHandle[it] = key to sequence }
    }

    @Synchronized
    fun resolve(handle: String): Pair<DenominatorKey, Int>? = byHandle[handle]

    private fun grow(bucket: Bucket): Boolean {
        // With capacity 64 and a budget of 100, capacity grows to 100 and 36 more entries are
        // charged (216 bytes). At the cap, the next size is no larger, so growth fails.
        val next = minOf(bucket.sequences.size * 2, maxCandidates)
        if (next <= bucket.sequences.size) return false
        // Charged before copying, so a refused charge leaves the arrays untouched.
        if (meter.charge((next - bucket.sequences.size) * ENTRY_BYTES) is BudgetCheck.Exceeded) return false
        bucket.sequences = bucket.sequences.copyOf(next)
        bucket.masks = bucket.masks.copyOf(next)
        return true
    }

    companion object {
        private const val INITIAL_CAPACITY = 64

        /** Estimates of one retained region row and one candidate entry. */
        private const val BUCKET_BYTES = 96L
        /**
         * One Int sequence plus one Short mask. A new bucket charges 96 + 64 × 6 = 480 bytes.
         */
        private const val ENTRY_BYTES = 6L
    }
}
