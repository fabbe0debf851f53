package com.dordatro.desktop.core.logging

/**
 * Accumulates coarse latency steps.
 *
 * Breaks an overall duration down into named steps, each with a time total,
 * an occurrence count and an optional byte total, plus named details that are
 * summed but not counted as step time.
 */
class StepTimings(private val nanoTime: () -> Long = System::nanoTime) {
    /** Per-step accumulators: nanos, invocation count, byte count. */
    private val steps = LinkedHashMap<String, LongArray>()

    /** Named point-in-time details ([detail]) — ordered, for log lines. */
    private val details = LinkedHashMap<String, Long>()

    /** One aggregated step of the breakdown — plain values, free to log. */
    data class Total(
        val nanos: Long,
        val count: Int,
        val bytes: Long,
    ) {
        // Integer division truncates: 1_999_999 nanos reports as 1 ms.
        val millis: Long get() = nanos / NANOS_PER_MILLI
    }

    /**
     * Public because the public inline measure cannot reach the private clock; it and Laps read
     * time through here so an injected clock is honoured.
     */
    fun now(): Long = nanoTime()

    /**
     * Records one occurrence of [step]: adds [nanos] to the step's time total
     * and to its count. [bytes] is an optional payload attribute — summed too,
     * 0 for steps that don't carry one.
     */
    @Synchronized
    fun add(
        step: String,
        nanos: Long,
        bytes: Long = 0L,
    ) {
        val total = steps.getOrPut(step) { LongArray(FIELDS) }
        // A negative duration counts as zero but still counts as an occurrence, so accountedNanos
        // never shrinks.
        total[NANOS] += nanos.coerceAtLeast(0L)
        total[COUNT]++
        total[BYTES] += bytes
    }

    /**
     * Adds to a named detail total — a value with no duration of its own.
     * Rendered into the [fields] in its own units (suffix "Nanos" → "Ms"),
     * without touching any step's accounting, so [accountedNanos] only covers
     * the steps.
     */
    @Synchronized
    fun detail(
        name: String,
        value: Long,
    ) {
        details[name] = (details[name] ?: 0L) + value
    }

    /**
     * Times [block] and records it under [step] — `timings.measure("guard")`.
     * [bytes] is forwarded as the optional payload attribute.
     */
    inline fun <T> measure(
        step: String,
        bytes: Long = 0L,
        block: () -> T,
    ): T {
        val started = now()
        return try {
            block()
        } finally {
            // In finally, so a block that throws still has its time and count recorded.
            add(step, now() - started, bytes)
        }
    }

    /**
     * A detached child that shares this one's clock but not its
     * storage; [addAll] folds it back in.
     */
    fun child(): StepTimings = StepTimings(nanoTime)

    /**
     * Folds [other]'s accumulated steps and details into this one. The
     * summed per-step time and count mean total work spent across all
     * folded-in instances.
     */
    fun addAll(other: StepTimings) {
        // Copying other under its own lock first means the two locks are never held together, so
        // two instances folding into each other at once cannot deadlock; folding an instance into
        // itself simply doubles every total.
        val (otherSteps, otherDetails) = other.copy()
        synchronized(this) {
            otherSteps.forEach { (step, total) ->
                val mine = steps.getOrPut(step) { LongArray(FIELDS) }
                for (index in 0 until FIELDS) {
                    // Time, count and bytes are all summed, so counts add up across children.
                    mine[index] += total[index]
                }
            }
            otherDetails.forEach { (name, value) -> details[name] = (details[name] ?: 0L) + value }
        }
    }

    /** The aggregated step totals, in insertion order. */
    @Synchronized
    fun snapshot(): Map<String, Total> =
        steps.mapValues { (_, total) ->
            Total(total[NANOS], total[COUNT].toInt(), total[BYTES])
        }

    /**
     * The named details, in insertion order — a copy, so the caller can read
     * it outside the lock (see [fields]).
     */
    @Synchronized
    fun detailSnapshot(): Map<String, Long> = LinkedHashMap(details)

    /** Total time attributed across all steps — sum of step durations, in nanoseconds. */
    @Synchronized
    fun accountedNanos(): Long = steps.values.sumOf { it[NANOS] }

    /**
     * Serialises into the `<step>Ms` / `<step>Bytes` fields of a log line, in
     * insertion order. The `<step>Bytes` sibling is emitted only by steps that
     * carry a payload ([add] with a positive `bytes` total). [details] follow,
     * in their own units: a time detail's `<x>Nanos` key is normalised to
     * `<x>Ms`, anything else is emitted verbatim.
     */
    fun fields(): Array<Pair<String, Any>> {
        val pairs = mutableListOf<Pair<String, Any>>()
        // Steps and details are copied under separate lock acquisitions, so an add landing between
        // the two can appear in one but not the other.
        snapshot().forEach { (step, total) ->
            pairs += "${step}Ms" to total.millis
            // Zero or negative byte totals produce no Bytes field.
            if (total.bytes > 0L) pairs += "${step}Bytes" to total.bytes
        }
        detailSnapshot().forEach { (name, value) ->
            pairs +=
                if (name.endsWith(NANOS_SUFFIX)) {
                    "${name.removeSuffix(NANOS_SUFFIX)}Ms" to value / NANOS_PER_MILLI
                } else {
                    name to value
                }
        }
        return pairs.toTypedArray()
    }

    /** A consistent deep copy of both internals, taken under the lock. */
    @Synchronized
    private fun copy(): Pair<Map<String, LongArray>, Map<String, Long>> {
        val stepsCopy = steps.mapValues { (_, value) -> value.copyOf() }
        val detailsCopy = LinkedHashMap(details)
        return stepsCopy to detailsCopy
    }

    /**
     * Charges the time since the last lap to a step — the cheap way to bucket
     * sequential await points (`laps.mark("firstFrame")`). Because every lap
     * starts where the previous one ended, consecutive steps can never
     * double-count. Not thread-safe by itself.
     */
    class Laps internal constructor(private val timings: StepTimings) {
        /**
         * The first lap starts when the Laps is created, not at the StepTimings' creation.
         */
        private var last = timings.now()

        /** Records the time since construction /  the last lap under [step]. */
        fun mark(step: String) {
            val now = timings.now()
            timings.add(step, now - last)
            // Reusing the same reading for the end of this lap and the start of the next leaves no
            // unaccounted gap between them.
            last = now
        }

        /** Forgets the time up to now, attributed to no step. */
        fun skip() {
            last = timings.now()
        }
    }

    fun laps(): Laps = Laps(this)

    companion object {
        const val NANOS_PER_MILLI = 1_000_000L

        /** Detail key for the number of loop turns. */
        const val LOOP_TURNS = "loopTurns"

        private const val NANOS_SUFFIX = "Nanos"
        private const val FIELDS = 3
        private const val NANOS = 0
        private const val COUNT = 1
        private const val BYTES = 2
    }
}

/** Times [block] under [step] when timings exist; otherwise just runs it. */
inline fun <T> StepTimings?.measured(
    step: String,
    bytes: Long = 0L,
    block: () -> T,
): T = if (this == null) block() else measure(step, bytes, block)
