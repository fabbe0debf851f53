package com.dordatro.desktop.core.reporting

import com.dordatro.desktop.core.settings.ReportingConfig
import kotlinx.serialization.json.JsonPrimitive
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** Whether a usage report carries a non-empty string `note` property. */
fun Report.carriesNote(): Boolean {
    if (kind != ReportKind.USAGE) return false
    // A missing note or a non-string note both count as none.
    val note = properties["note"] ?: return false
    return note.isString && note.content.isNotEmpty()
}

/**
 * Decides which diagnostic reports are sent, and which are held back.
 *
 * Given a report, the current [GateState] and the instant, it says what happens to
 * the report and returns the state for the next report. It holds no queue and does
 * no I/O.
 *
 * Failures and usage are counted against separate budgets.
 */
class ReportGate(
    private val config: ReportingConfig,
    private val zone: ZoneId,
    /** The install-stable sampling decision (usage only). See [inSample]. */
    private val usageSampled: Boolean,
    /** Mints the ids of the reports the gate creates itself. */
    private val newId: () -> String,
) {
    /** What happened to the report. */
    enum class Outcome { QUEUED, HELD, REPEAT, DROPPED }

    data class Result(
        val outcome: Outcome,
        /**
         * The report to enqueue, which is not always the one passed in: a repeated
         * failure goes out carrying how often it repeated.
         */
        val report: Report?,
        val state: GateState,
        /**
         * A bucket announcing how much the budget held back, once the day rolls
         * over.
         */
        val summary: Report?,
        /**
         * A first-use marker for the day, set at most once per local day, on the
         * first usage report that is not dropped.
         */
        val activeDay: Report? = null,
    )

    fun admit(state: GateState, report: Report, now: Instant): Result {
        val (fresh, summary) = roll(state, now)
        /**
         * The day is rolled first, so a report arriving on a new day is measured against reset
         * counters. A summary bucket returned by the roll travels with this report's result.
         */
        val (outcome, out, next) = when {
            // Summary buckets skip both budgets and count against neither.
            report.kind == ReportKind.SUMMARY -> Triple(Outcome.QUEUED, report, fresh)
            !report.kind.isFailure -> usage(fresh, report)
            else -> failure(fresh, report, now)
        }
        // Only a usage report that is not dropped marks the day as active.
        val startsDay = !report.kind.isFailure && report.kind != ReportKind.SUMMARY &&
            outcome != Outcome.DROPPED && next.activeDay != next.day
        /**
         * Roll copies activeDay forward, so only the first non-dropped usage report of a day gets
         * here. Held usage and held notes also start the day; usage dropped by sampling does not.
         */
        return if (startsDay) {
            Result(outcome, out, next.copy(activeDay = next.day), summary, activeDay(report, now))
        } else {
            Result(outcome, out, next, summary)
        }
    }

    /**
     * The day's first-use marker: a usage report carrying only the context
     * properties of [from].
     */
    private fun activeDay(from: Report, now: Instant): Report = Report(
        id = newId(),
        kind = ReportKind.USAGE,
        event = ACTIVE_DAY_EVENT,
        occurredAt = now.toString(),
        properties = from.properties.filterKeys { it in CONTEXT_KEYS },
    )

    // --- The two budgets ------------------------------------------------------

    private fun usage(state: GateState, report: Report): Triple<Outcome, Report?, GateState> {
        // A note checks only its daily cap. It is queued even when the monthly usage budget is
        // spent, and it still adds to that budget.
        if (report.carriesNote()) return note(state, report)
        val isFlow = report.kind == ReportKind.FLOW
        // Flow reports also have their own daily ceiling.
        val overFlow = isFlow && state.flowToday >= config.flowEventsPerDay
        // Unsampled installs drop usage before any budget is checked.
        return when {
            !usageSampled -> Triple(Outcome.DROPPED, null, state)
            // The monthly ceiling applies to flow reports too. A held report only bumps heldUsage,
            // which feeds the next day's bucket.
            state.usageThisMonth >= config.usageEventsPerMonth || overFlow ->
                Triple(Outcome.HELD, null, state.copy(heldUsage = state.heldUsage + 1))
            else -> Triple(
                Outcome.QUEUED, report,
                state.copy(
                    usageThisMonth = state.usageThisMonth + 1,
                    flowToday = if (isFlow) state.flowToday + 1 else state.flowToday,
                ),
            )
        }
    }

    /**
     * A report carrying a note. It counts against the monthly usage budget, and at
     * most [ReportingConfig.notesPerDay] of them are sent a day.
     *
     * Sampling does not apply to it.
     */
    private fun note(state: GateState, report: Report): Triple<Outcome, Report?, GateState> = when {
        state.notesToday >= config.notesPerDay ->
            Triple(Outcome.HELD, null, state.copy(heldUsage = state.heldUsage + 1))
        else -> Triple(
            Outcome.QUEUED, report,
            state.copy(
                usageThisMonth = state.usageThisMonth + 1,
                notesToday = state.notesToday + 1,
            ),
        )
    }

    /**
     * Checks run in this order: ignored, then repeat, then budget. Queuing restarts the key's
     * window and clears its repeat counter.
     */
    private fun failure(state: GateState, report: Report, now: Instant): Triple<Outcome, Report?, GateState> {
        val key = report.repeatKey()
        // An unparseable timestamp counts as no earlier send, so the failure is not treated as a
        // repeat.
        val lastAt = state.lastQueued[key]?.let(::parseInstant)
        val withinWindow = lastAt != null &&
            now.isBefore(lastAt.plus(Duration.ofMinutes(config.repeatWindowMinutes.toLong())))
        val bypasses = report.kind.bypassesDailyCap
        // A repeat within the window is counted, not sent, even when the budget is
        // gone.
        val exhausted = state.failuresToday >= config.failuresPerDay ||
            state.failuresThisMonth >= config.failuresPerMonth
        // Events excluded by config are dropped before the repeat counter, so
        // nothing builds up for them.
        return when {
            report.event in config.ignoredFailures ->
                Triple(Outcome.DROPPED, null, state)
            !bypasses && withinWindow ->
                Triple(Outcome.REPEAT, null, state.copy(repeats = increment(state.repeats, key)))
            // Kinds that bypass the cap are never held or treated as repeats, yet they still add
            // to the daily and monthly failure counts.
            exhausted && !bypasses ->
                Triple(Outcome.HELD, null, state.copy(heldFailures = increment(state.heldFailures, report.event)))
            else -> Triple(
                Outcome.QUEUED,
                // Carry the suppressed repeats, so one queued line stands for the burst.
                report.copy(count = report.count + (state.repeats[key] ?: 0)),
                state.copy(
                    failuresToday = state.failuresToday + 1,
                    failuresThisMonth = state.failuresThisMonth + 1,
                    lastQueued = state.lastQueued + (key to now.toString()),
                    repeats = state.repeats - key,
                ),
            )
        }
    }

    private fun increment(map: Map<String, Int>, key: String, by: Int = 1): Map<String, Int> =
        map + (key to (map[key] ?: 0) + by)

    // --- The day rolling over -------------------------------------------------

    /**
     * Resets the daily counters when the local day changes, and returns a bucket
     * telling how much was held. Keeps repeat counters for windows not yet over, so
     * a crash straddling midnight is not miscounted.
     */
    private fun roll(state: GateState, now: Instant): Pair<GateState, Report?> {
        val today = LocalDate.ofInstant(now, zone)
        if (state.day == today.toString()) return state to null

        // Monthly counters carry over only while this month string matches the stored one.
        val month = YearMonth.from(today).toString()
        val window = Duration.ofMinutes(config.repeatWindowMinutes.toLong())

        // A repeat counter whose key has no lastQueued entry has no open window, so it falls into
        // expired.
        val (live, expired) = state.repeats.entries.partition { (key, _) ->
            val last = state.lastQueued[key]?.let(::parseInstant)?.plus(window)
            // A counter still inside its window rides on into the new day.
            last != null && !last.isBefore(now)
        }
        // Counts whose window ran out fall into the bucket as held.
        val heldByClass = expired.fold(state.heldFailures) { acc, (key, count) ->
            increment(acc, key.substringBefore(KEY_SEPARATOR), count)
        }

        // The first roll has no previous day to summarize.
        val bucket = if (state.day.isNotEmpty()) summary(state.heldUsage, heldByClass, now) else null

        // Fields not named here, such as the daily and held counters, take GateState's defaults.
        // The held counts have already gone into the bucket.
        val next = GateState(
            day = today.toString(),
            month = month,
            // The monthly budget runs across days, only ever resetting with the month.
            usageThisMonth = if (state.month == month) state.usageThisMonth else 0,
            failuresThisMonth = if (state.month == month) state.failuresThisMonth else 0,
            // Only entries whose window is still open are kept.
            lastQueued = state.lastQueued.filterValues { raw ->
                parseInstant(raw)?.plus(window)?.isAfter(now) == true
            },
            repeats = live.associate { it.toPair() },
            activeDay = state.activeDay,
        )
        return next to bucket
    }

    /**
     * Builds the bucket telling how much was held back; null when nothing was.
     */
    private fun summary(heldUsage: Int, heldFailures: Map<String, Int>, now: Instant): Report? {
        if (heldUsage == 0 && heldFailures.isEmpty()) return null
        val properties = buildMap {
            put("held_usage", JsonPrimitive(heldUsage))
            put("held_failures", JsonPrimitive(heldFailures.values.sum()))
            // Worst offenders by name, so the bucket explains which failure was held.
            heldFailures.entries
                // Only codes that are safe to send are named.
                .sortedByDescending { it.value }.take(MAX_SUMMARY_CODES)
                .filter { (code, _) -> SafeValue.isSafe(code) }.forEach { (code, n) ->
                    put("held_$code", JsonPrimitive(n))
                }
        }
        return Report(
            id = newId(),
            kind = ReportKind.SUMMARY,
            event = SUMMARY_EVENT,
            occurredAt = now.toString(),
            properties = properties,
        )
    }

    /** Failures of the same event count together, except per distinct exception type. */
    private fun Report.repeatKey(): String {
        // A failure with no exception gets a key ending in the separator, so all such failures of
        // one event share a key.
        val thrownType = exception?.thrown?.firstOrNull()?.type.orEmpty()
        return "$event$KEY_SEPARATOR$thrownType"
    }

    private fun parseInstant(text: String): Instant? = runCatching { Instant.parse(text) }.getOrNull()

    companion object {
        const val SUMMARY_EVENT = "reports_held_back"

        /** The once-per-day first-use marker's event. */
        const val ACTIVE_DAY_EVENT = "app_active_day"

        /** Context properties carried by the marker. */
        private val CONTEXT_KEYS = setOf(
            "app_version", "app_commit", "packaged", "channel", "os", "os_version",
            "arch", "language", "plan", "ai_route", "workspace_kind", "brains",
            "documents",
        )
        /** At most this many held-failure classes are named, so a bucket stays small. */
        private const val MAX_SUMMARY_CODES = 10
        private const val KEY_SEPARATOR = "|"
        private const val UNSIGNED_INT_RANGE = 4.294967296E9

        /**
         * The stable sampling decision. The install id's hash is taken as a share of
         * the unsigned 32-bit range; a share below [rate] keeps this install. The
         * same id always decides the same way.
         */
        fun inSample(installId: String, rate: Double): Boolean = when {
            // Rates outside (0, 1) skip hashing: at or above 1 every install is kept, and at or
            // below 0 none is.
            rate >= 1.0 -> true
            rate <= 0.0 -> false
            else -> {
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(installId.toByteArray(Charsets.UTF_8))
                // The first four digest bytes are read big-endian as a signed int and widened to
                // 0..2^32-1, so dividing by 2^32 gives a share in [0, 1). With rate 0.25, an
                // install is kept when that value is below 1073741824.
                val unsigned = java.lang.Integer.toUnsignedLong(ByteBuffer.wrap(digest).int)
                unsigned.toDouble() / UNSIGNED_INT_RANGE < rate
            }
        }
    }
}
