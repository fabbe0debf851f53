package com.dordatro.desktop.core.reporting

import com.dordatro.desktop.core.logging.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive

/**
 * Collects everything the desktop app reports and writes it to the
 * pending queue, honoring consent and the gate's daily budget.
 */
class ReportRecorder internal constructor(
    private val queue: ReportQueue,
    private val gate: ReportGate,
    private val gateState: GateStateFile,
    private val context: ReportContext,
    private val chain: ThrownChainBuilder,
    private val clock: Clock,
    private val newId: () -> String,
    private val consent: () -> Boolean,
    private val crashMarker: Path,
    private val logger: Logger,
) : FailureCapture {

    /** How many notes were used so far, and on which day. */
    data class NoteCount(val day: String = "", val used: Int = 0)

    /** Today's note usage, as last read or written by [drain]. */
    private val _noteCount = MutableStateFlow(NoteCount())
    val noteCount: StateFlow<NoteCount> = _noteCount

    // Bounded; when full, the oldest waiting report is dropped.
    private val inbox = Channel<Report>(capacity = INBOX_CAPACITY, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override fun capture(
        kind: ReportKind,
        event: String,
        cause: Throwable?,
        fields: Array<out Pair<String, Any?>>,
        breadcrumbs: List<String>,
    ) {
        // No consent means the report is not built at all.
        if (!consent()) return
        // trySend never suspends; a full inbox drops its oldest report, and a send to a closed
        // inbox is lost without notice.
        inbox.trySend(
            build(kind, event, cause, fields.toMap(), breadcrumbs),
        )
    }

    fun track(event: UsageEvent) {
        if (!consent()) return
        val report = build(
            kind = if (event.flow) ReportKind.FLOW else ReportKind.USAGE,
            event = event.name, cause = null,
            fields = event.properties, breadcrumbs = emptyList(),
        )
        val note = event.note
        inbox.trySend(
            // An event's note is added as a "note" property.
            if (note == null) report else report.copy(properties = report.properties + ("note" to JsonPrimitive(note.text))),
        )
    }

    /**
     * Called when the window stops answering; the report carries the
     * UI thread's stack.
     */
    fun recordFreeze(uiStack: Array<StackTraceElement>, frozenSeconds: Long, breadcrumbs: List<String>) {
        if (!consent()) return
        inbox.trySend(
            build(
                kind = ReportKind.FREEZE,
                event = FREEZE_EVENT,
                cause = FrozenUiThread().apply { stackTrace = uiStack },
                fields = mapOf("seconds" to frozenSeconds),
                breadcrumbs = breadcrumbs,
            ),
        )
    }

    /**
     * Writes the crash straight to the queue, bypassing the inbox, and
     * leaves a marker holding the time of the crash.
     */
    fun recordCrash(thread: Thread, throwable: Throwable, breadcrumbs: List<String>) {
        if (!consent()) return
        // Written directly because the process may end before drain gets to the inbox.
        queue.write(
            build(
                kind = ReportKind.CRASH,
                event = CRASH_EVENT,
                cause = throwable,
                fields = mapOf("thread" to thread.name),
                breadcrumbs = breadcrumbs,
            ),
        )
        try {
            Files.createDirectories(crashMarker.parent)
            Files.writeString(crashMarker, clock.instant().toString())
        } catch (failure: IOException) {
            // A failed marker write is only logged.
            logger.warn("reporting_crash_marker_failed", "cause" to failure::class.simpleName)
        }
    }

    /**
     * Moves everything arriving in the inbox onto the disk under the gate,
     * until the inbox is closed.
     */
    suspend fun drain() {
        val state = gateState.load()
        // Published before the first report, so observers see the loaded day at once.
        _noteCount.value = NoteCount(state.day, state.notesToday)
        var current = state
        for (report in inbox) {
            // Consent is checked again here because it can be withdrawn while reports wait; such
            // reports are consumed and dropped.
            if (!consent()) continue
            // The gate judges each report by when it was built, not when it is drained; build
            // always writes occurredAt as an ISO-8601 instant, so the parse succeeds.
            val admission = gate.admit(current, report, Instant.parse(report.occurredAt))
            current = admission.state
            _noteCount.value = NoteCount(current.day, current.notesToday)
            // State is saved after every report, so the daily counts survive a restart mid-drain.
            gateState.save(current)
            admission.summary?.let(queue::write)
            admission.activeDay?.let(queue::write)
            admission.report?.let(queue::write)
        }
    }

    /** Drops what is waiting in memory and clears the queue. */
    fun discardWaiting() {
        // Empties the inbox without suspending; stops once it is empty or closed.
        while (inbox.tryReceive().isSuccess) {
            // Drained, not sent.
        }
        queue.clear()
    }

    private fun build(
        kind: ReportKind,
        event: String,
        cause: Throwable?,
        fields: Map<String, Any?>,
        breadcrumbs: List<String>,
    ): Report {
        // Clean each field name and value; the ambient context is added last.
        val properties = fields.entries
            .associate { (name, value) -> SafeValue.cleanText(name) to primitive(SafeValue.clean(value)) }
            .plus(context.snapshot())
        return Report(
            id = newId(),
            kind = kind,
            event = SafeValue.cleanText(event),
            occurredAt = clock.instant().toString(),
            properties = properties,
            exception = cause?.let(chain::build),
            breadcrumbs = if (kind.isFailure) breadcrumbs else emptyList(),
        )
    }

    private fun primitive(value: Any?): JsonPrimitive = when (value) {
        // The cast picks the String? overload, giving a JSON null.
        null -> JsonPrimitive(null as String?)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    companion object {
        const val CRASH_EVENT = "app_uncaught_exception"
        const val FREEZE_EVENT = "app_ui_freeze"

        private const val INBOX_CAPACITY = 512
    }

    /** Stands in for the frozen UI thread; the report carries its stack. */
    class FrozenUiThread : RuntimeException("The window stopped answering")
}
